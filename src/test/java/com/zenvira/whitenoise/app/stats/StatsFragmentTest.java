/*
 * Plays a scene for real wall-clock time and checks that the played minute shows in the stats
 * chart's legend, the drawer's total and the share text, and checks the total-time text for more
 * than a year. Its home helper, also used by the settings and sleep log tests, waits until the
 * engine is initialised and the scene name is filled in, then discards the first started activity.
 */
package com.zenvira.whitenoise.app.stats;

import static com.zenvira.whitenoise.app.mixes.MixCreateFragmentTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Gravity;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.github.mikephil.charting.charts.BarChart;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.library.R;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.lite.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import app.tracking.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class StatsFragmentTest {

    public static MainActivity home() throws InterruptedException {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(RuntimeEnvironment.getApplication());
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView name = home.findViewById(R.id.scene_name); // shown once the engine has loaded the play item
        // At most 200 rounds of 100 ms; both the engine flag and a non-empty name are needed.
        for (int i = 0; i < 200 && !(engine.isInitialized() && name.getText().length() > 0); i++) idle(100);
        idle(300);
        // Discarding it leaves later getNextStartedActivity calls to see only the starts the test
        // causes.
        shadowOf(home).getNextStartedActivity(); // the first-run help
        return home;
    }

    @Test
    public void playedTimeShowsInTheChartTheDrawerAndTheShare() throws Exception {
        MainActivity home = home();
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(home);
        WhiteNoiseDB.sharedInstance().delStats(); // the engine outlives a test
        String name = engine.getPlayItem().scene().name;
        home.findViewById(R.id.play_button).performClick();
        idle(500);
        assertTrue(engine.isPlaying());
        // The stats engine counts wall-clock time in 15 s ticks; 2 to 5 ticks round to one minute.
        Thread.sleep(37_000);
        home.findViewById(R.id.play_button).performClick();
        idle(1000);

        AppUtils.openAbout(home); // drawer Stats
        idle(1000);
        BarChart chart = home.findViewById(R.id.stats_chart);
        // A single legend entry, labelled with the one scene played.
        assertEquals(1, chart.getLegend().getEntries().size());
        assertEquals(name, chart.getLegend().getEntries().get(0).label);

        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        idle(500);
        assertEquals("1 minute", ((TextView) home.findViewById(R.id.total_time_text)).getText().toString());

        shadowOf(home).clickMenuItem(R.id.action_share);
        idle(500);
        // The started activity is a chooser; the share intent itself is its EXTRA_INTENT.
        Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("I have listened to White Noise for 1 min"));
    }

    @Test
    public void totalTimeOverAYearShowsWholeYearsAndTheDaysLeft() {
        // The drawer's total: 584 days are one year and 219 days.
        assertEquals("1 year 219 days", Utils.getTimeFullDescription(RuntimeEnvironment.getApplication(), 584L * 24 * 60, false));
    }
}
