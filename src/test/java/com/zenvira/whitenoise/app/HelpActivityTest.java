/*
 * Opens help from the preferences screen and taps through its pager. Each tap must advance one
 * page, up to page 7, and the tap on the last page finishes the activity.
 */
package com.zenvira.whitenoise.app;

import static com.zenvira.whitenoise.app.stats.StatsFragmentTest.home;
import static com.zenvira.whitenoise.app.mixes.MixCreateFragmentTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.zenvira.whitenoise.library.R;
import com.zenvira.whitenoise.lite.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.tracking.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void settingsHelpOpensPagesThatTurnOnTapUntilTheLastCloses() throws Exception {
        MainActivity home = home();
        // openLibrary leads to a preferences screen here. The cast below fails if the primary
        // destination is not a PreferenceFragmentCompat, and its view_help preference starts help.
        AppUtils.openLibrary(home);
        idle(500);
        ((androidx.preference.PreferenceFragmentCompat) home.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment()).findPreference("view_help").performClick();
        // Robolectric only records the start, so the recorded intent is replayed into a new
        // HelpActivity.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ViewPager pager = help.findViewById(R.id.help_pager);
        // Pages run from 0, so seven taps reach page 7 and the eighth tap must close help.
        for (int page = 1; page < 8; page++) {
            tap(pager);
            assertEquals(page, pager.getCurrentItem());
        }
        tap(pager);
        assertTrue(help.isFinishing());
    }

    private static void tap(ViewPager pager) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point, 50 ms apart, count as a tap rather than a swipe.
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        idle(500);
    }
}
