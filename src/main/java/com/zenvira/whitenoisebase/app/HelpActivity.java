/*
 * Shows help pages in a ViewPager filled from AppDefs.HELP_IMAGES and HELP_TEXT, with a
 * CirclePageIndicator and a dismiss button. Whenever the screen resumes on the first page, a
 * HelpAutoAdvanceTask is scheduled 2500 ms later on slideTimer. Pausing, or a touch reaching the
 * activity, cancels that task. Home sets result 2 and finishes.
 */
package com.zenvira.whitenoisebase.app;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.Button;

import com.zenvira.library.AppDefs;
import com.zenvira.whitenoise.R;
import com.zenvira.whitenoise.library.BaseActivity;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Timer;

public class HelpActivity extends BaseActivity {
    /**
     * Null whenever no auto-advance is pending. Every cancel also clears it, because a cancelled
     * java.util.Timer cannot schedule again and a new one must be created.
     */
    Timer slideTimer;

    private void closeWithResult() {
        setResult(2);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        getSupportActionBar().a(true);
        getSupportActionBar().a("Help");

        GestureDetector detector = new GestureDetector(this, new HelpGestureListener(this));
        ViewPager pager = (ViewPager) findViewById(R.id.Help_ViewPager);
        pager.setAdapter(new HelpPagerAdapter(this, AppDefs.HELP_IMAGES, AppDefs.HELP_TEXT));
        // The pager's touch listener receives both this activity and the gesture detector built
        // above.
        pager.setOnTouchListener(new HelpTouchListener(this, detector));

        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.Help_PageIndicator);
        indicator.setViewPager(pager);
        indicator.setSnap(true);
        Button dismiss = (Button) findViewById(R.id.Help_DismissButton);
        dismiss.setOnClickListener(new HelpDismissClickListener(this));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnv = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                closeWithResult();
                returnv = true;
                break;
        }

        return returnv;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling on pause stops the task from firing while the screen is not in front.
        if (slideTimer != null) {
            slideTimer.cancel();
            slideTimer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        ViewPager pager = (ViewPager) findViewById(R.id.Help_ViewPager);
        // Auto-advance applies only on page 0. Any existing timer is cancelled first so at most
        // one task is pending. The task runs on the Timer's background thread, not the UI thread.
        if (pager.getCurrentItem() == 0) {
            if (slideTimer != null) {
                slideTimer.cancel();
                slideTimer = null;
            }
            slideTimer = new Timer();
            slideTimer.schedule(new HelpAutoAdvanceTask(this), 2500);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch the activity receives cancels the pending auto-advance. Returning true marks
        // the event as consumed.
        if (slideTimer != null) {
            slideTimer.cancel();
            slideTimer = null;
        }

        return true;
    }

}
