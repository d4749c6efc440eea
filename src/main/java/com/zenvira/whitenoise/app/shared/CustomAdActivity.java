/*
 * Shows a promotional screen whose text, image, background color, button labels and action-bar
 * title all come from extras on the launching intent. It reports which button was pressed back to
 * the caller as a result code. onCreate reads the extras once and then wires the three buttons.
 * The positive and neutral buttons may open a web page first, depending on the handle.actions
 * extra, and every button closes the screen. The home arrow closes it without setting a result,
 * and each resume locks the screen to portrait.
 */
package com.zenvira.whitenoise.app.shared;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.library.billing.WhiteNoiseLicenseActivity;
import com.zenvira.whitenoise.lite.R;

public class CustomAdActivity extends WhiteNoiseLicenseActivity {
    /**
     * Defaults to true, so the buttons open their pages unless the caller passes handle.actions as
     * false.
     */
    private boolean handleActions = true;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.activity_custom_ad);

        androidx.appcompat.app.ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
        }

        ViewGroup adContainer = findViewById(R.id.ad_container);

        ImageView image = findViewById(R.id.ad_image);
        TextView title = findViewById(R.id.ad_text);
        Button positive = findViewById(R.id.positive_button);
        Button neutral = findViewById(R.id.neutral_button);
        Button negative = findViewById(R.id.negative_button);
        Intent intent = getIntent();
        if(intent.hasExtra("ad.text")){
            title.setText(intent.getStringExtra("ad.text"));
        }
        if(intent.hasExtra("ad.image.id")){
            int imageId = intent.getIntExtra("ad.image.id",0);
            // Zero is the default when the extra is absent or not an int, so only positive ids
            // replace the layout's own image.
            if(imageId > 0){
                image.setImageResource(imageId);
            }
        }

        if(intent.hasExtra("ad.background.color")){
            int color = intent.getIntExtra("ad.background.color",0);
            // Zero is read as no color given, so fully transparent black, whose value is also 0,
            // is ignored and the layout background stays.
            if(color != 0){
                adContainer.setBackgroundColor(color);
            }
        }

        if(intent.hasExtra("positive.action")){
            positive.setText(intent.getStringExtra("positive.action"));
        }
        if(intent.hasExtra("neutral.action")){
            neutral.setText(intent.getStringExtra("neutral.action"));
        }
        if(intent.hasExtra("negative.action")){
            negative.setText(intent.getStringExtra("negative.action"));
        } else {
            // With no label supplied, the later button is hidden and the caller can only get code
            // 2, code 1 or a cancel from leaving the screen.
            negative.setVisibility(View.GONE);
        }

        if(intent.hasExtra("handle.actions")){
            handleActions = intent.getBooleanExtra("handle.actions",true);
        }

        if(intent.hasExtra("ad.title")){
            String adTitle = intent.getStringExtra("ad.title");
            if(actionbar != null){
                actionbar.setTitle(adTitle);
            }
        }

        positive.setOnClickListener(v -> {
            Log.d("CustomAdActivity", "Dismissed with positive button / download.");
            if(handleActions){
                Utils.openURL(CustomAdActivity.this, "http://app.developer.example/store");
            }

            // Code 2 means positive, 1 means neutral and 0 means negative; 0 equals
            // Activity.RESULT_CANCELED, so the caller cannot tell later apart from backing out.
            setResult(2);
            finish();
        });

        neutral.setOnClickListener(v -> {
            Log.d("CustomAdActivity", "Dismissed with neutral button / website.");
            if(handleActions){
                Utils.openURL(CustomAdActivity.this, "http://storefront.example");
            }

            setResult(1);
            finish();
        });

        negative.setOnClickListener(v -> {
            Log.d("CustomAdActivity", "Dismissed with negative button / later.");
            // Did nothing, final result should be cancel
            setResult(0);
            finish();
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // Handle item selection
        switch (id){
            // The up arrow just closes the screen and sets no result, so the caller receives the
            // default cancel code.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onResume(){
        super.onResume();
        // This runs on every resume rather than once in onCreate, so portrait is requested again
        // whenever the screen returns to the front.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }
}
