/*
 * Checks home's drawer and navigation: the Upgrade item, how the drawer list rebuilds its rows
 * from a new adapter, each drawer screen's title and the back path to Sounds, the number of ad
 * banners on the Library screen, and a timer reminder after returning from the background while
 * playing. banners counts AdView instances across a whole view tree. Waits use the idle helper of
 * the mixes test class.
 */
package com.zenvira.whitenoise.app.home;

import static com.zenvira.whitenoise.app.stats.StatsFragmentTest.home;
import static com.zenvira.whitenoise.library.market.MarketEngineTest.drawer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.app.navigation.NavigationStaticListView;
import com.zenvira.whitenoise.library.R;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.app.mixes.MixCreateFragmentTest;
import com.zenvira.whitenoise.lite.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityBaseTest {

    @Test
    public void theDrawersUpgradeItemOpensTheUpgradePage() throws Exception {
        MainActivity home = home();
        shadowOf(home).clearNextStartedActivities();
        drawer(home, "Upgrade");
        Intent upgrade = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, upgrade.getAction());
        // The upgrade link must equal the one Utils builds for this context.
        assertEquals(Utils.getAppUpgradeUrl(home), upgrade.getDataString());
    }

    @Test
    public void theDrawerListShowsJustTheItemsItsAdapterHasNow() throws Exception {
        NavigationStaticListView list = home().findViewById(R.id.navigation_list);
        // A two-item adapter replaces the drawer's own, and the list must then hold exactly two
        // child rows.
        list.setAdapter(new ArrayAdapter<>(list.getContext(), R.layout.drawer_item, new String[]{"Sounds", "Mixes"}));
        assertEquals(2, list.getChildCount()); // fewer items than the drawer had
        list.setAdapter(new ArrayAdapter<String>(list.getContext(), R.layout.drawer_item, new String[]{"Timers"}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return super.getView(position, null, parent); // a new row each time
            }
        });
        // After the second swap only one row remains, so stale rows are removed even when no view
        // is reused.
        assertEquals(1, list.getChildCount());
        assertEquals("Timers", ((TextView) list.getChildAt(0)).getText().toString());
    }

    private static int banners(View v) {
        // Counts this view if it is an AdView, then adds its children's counts recursively. A view
        // that is not a group ends the recursion.
        int count = v instanceof AdView ? 1 : 0;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) count += banners(((ViewGroup) v).getChildAt(i));
        return count;
    }

    @Test
    public void eachScreenShowsItsTitleAndTheCatalogOneBanner() throws Exception {
        MainActivity home = home();
        // Each pair is the drawer label and the action-bar title expected for that screen.
        String[][] screens = {{"Stats", "Stats"}, {"Timers", "Timers"}, {"Settings", "Settings"}, {"Library", "Library"}};
        for (String[] screen : screens) {
            drawer(home, screen[0]);
            MixCreateFragmentTest.idle(1000);
            assertEquals(screen[1], home.getSupportActionBar().getTitle().toString());
            // Back must restore the Sounds title each time, so every screen is opened from home.
            home.getOnBackPressedDispatcher().onBackPressed();
            MixCreateFragmentTest.idle(1000);
            assertEquals("Sounds", home.getSupportActionBar().getTitle().toString());
        }
        drawer(home, "Library");
        MixCreateFragmentTest.idle(1000);
        // Counted over the whole decor view, the Library screen must hold exactly one AdView.
        assertEquals(1, banners(home.getWindow().getDecorView()));
    }

    @Test
    public void playingWhileInTheBackgroundRemindsOfTimersOnReturn() throws Exception {
        // The controller is kept so the test can drive the lifecycle itself below.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(controller.get());
        for (int i = 0; i < 100 && !engine.isInitialized(); i++) MixCreateFragmentTest.idle(100);
        engine.clearUpgraded(); // not a first run, so no help opens on return
        // Retries playSound up to 100 times, 100 ms apart, until the engine reports playing.
        for (int i = 0; i < 100 && !engine.isPlaying(); i++) {
            engine.playSound();
            MixCreateFragmentTest.idle(100);
        }
        // Pause and stop, then restart and resume, act as leaving and returning while playback
        // continues.
        controller.pause().stop();
        controller.restart().resume();
        MixCreateFragmentTest.idle(500);
        // The latest dialog is cast to AlertDialog, so another dialog type there would fail before
        // the title check.
        AlertDialog reminder = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(reminder.isShowing());
        assertEquals(controller.get().getString(com.zenvira.whitenoise.lite.R.string.background_timer_title),
                shadowOf(reminder).getTitle().toString());
    }
}
