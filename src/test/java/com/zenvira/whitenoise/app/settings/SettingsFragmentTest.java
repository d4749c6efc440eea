/*
 * Checks that the 24-hour clock setting reaches the sleep screen's clock, that restoring the
 * defaults restarts the main screen with a 12-hour clock, and that the tenth tap on the build
 * version shows the service menu, whose topics entry opens FirebaseTopicsActivity. The default
 * time zone is forced so the two clock formats differ, and it is restored in finally because it is
 * shared by the whole JVM.
 */
package com.zenvira.whitenoise.app.settings;

import static com.zenvira.whitenoise.app.stats.StatsFragmentTest.home;
import static com.zenvira.whitenoise.app.mixes.MixCreateFragmentTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.zenvira.library.firebase.FirebaseTopicsActivity;
import com.zenvira.whitenoise.app.sleep.SleepActivity;
import com.zenvira.whitenoise.library.R;
import com.zenvira.whitenoise.lite.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TimeZone;

import app.tracking.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private static SettingsFragment open(MainActivity home) throws InterruptedException {
        AppUtils.openLibrary(home); // drawer Settings
        idle(500);
        // The same lookup as MixCreateFragmentTest.current, cast to the settings screen.
        return (SettingsFragment) home.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** The clock of the sleep screen, opened from the home screen's Sleep button. */
    private static String sleepClock(MainActivity home) throws InterruptedException {
        AppUtils.openRecordings(home);
        idle(300);
        // Robolectric only records the start, so the sleep activity is built from the recorded
        // intent.
        Intent intent = shadowOf(home).getNextStartedActivity();
        Activity sleep = Robolectric.buildActivity(SleepActivity.class, intent).setup().get();
        idle(500);
        return ((TextView) sleep.findViewById(R.id.time_label)).getText().toString();
    }

    @Test
    public void clockSettingReachesTheSleepScreenDefaultsRestoreItAndTenTapsOpenTheServiceMenu() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A zone where it is now 15:xx (16:xx if the hour turns meanwhile), so 24 and 12 hour clocks differ.
        int offset = (15 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 36) % 24 - 12;
        // %+03d always gives a sign and two digits, such as GMT+05:00 or GMT-12:00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
        try {
            MainActivity home = home();
            SettingsFragment settings = open(home);
            settings.findPreference("time24Hour").performClick();
            // An hour of 15 or 16 can only come from the 24-hour format.
            assertTrue(sleepClock(home).matches("1[56]:\\d\\d"));

            settings.findPreference("restore_defaults").performClick();
            assertTrue(home.isFinishing()); // the screen is opened again with the defaults
            // The new activity is built from the intent the finishing one started.
            MainActivity again = Robolectric.buildActivity(MainActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
            idle(500);
            // The same hour in 12-hour form, 3 or 4, shows the default is back.
            assertTrue(sleepClock(again).matches("[34]:\\d\\d"));

            settings = open(again);
            // Nine taps still leave the service menu hidden; the tenth reveals it.
            for (int i = 0; i < 9; i++) settings.findPreference("build_version").performClick();
            assertNull(settings.findPreference("service_menu"));
            settings.findPreference("build_version").performClick();
            settings.findPreference("service_firebase_topics").performClick();
            assertEquals(FirebaseTopicsActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
