/*
 * Creates a new mix from the catalog's Mixes tab and checks it is saved, played, held to five
 * sounds and listed at once back on the catalog. Its static helpers are reused by the other mix,
 * playlist, settings and stats tests: home builds the main activity and waits for engine init,
 * idle advances the main looper in 50 ms steps with short real sleeps, and current returns the
 * fragment shown in the navigation host.
 */
package com.zenvira.whitenoise.app.mixes;

import static app.catalog.CatalogListFragmentTest.openCatalog;
import static app.catalog.CatalogListFragmentTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.zenvira.whitenoise.library.R;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.lite.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;


@RunWith(RobolectricTestRunner.class)
public class MixCreateFragmentTest {

    /**
     * Each 50 ms of looper time gets 10 ms of real time, so idle(1000) is 20 rounds and about 200
     * ms of wall time.
     */
    public static void idle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10); // the database answers on its own threads
        }
    }

    /**
     * The activity is built before waiting; the wait gives up silently after 100 rounds, and the
     * extra 500 ms lets the first screen settle.
     */
    public static MainActivity home(WhiteNoiseEngine engine) throws InterruptedException {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 100 && !engine.isInitialized(); i++) idle(100);
        idle(500);
        return home;
    }

    public static Fragment current(MainActivity home) {
        // The nav host's child fragment manager holds the destinations; its primary navigation
        // fragment is the one on screen.
        return home.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private static void tap(MainActivity home, int... rows) throws InterruptedException {
        // The cast means tap only works while the sound picker is the current destination.
        ListView list = ((MixCreateFragment) current(home)).getListView();
        for (int row : rows) {
            // The row is passed as both position and id; getChildAt counts on-screen children, so
            // each row must be visible.
            list.performItemClick(list.getChildAt(row), row, row);
            idle(300);
        }
    }

    @Test
    public void newMixOfTwoSoundsIsSavedAndPlayedAndASixthSoundIsRefused() throws Exception {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(RuntimeEnvironment.getApplication());
        MainActivity home = home(engine);
        // Counting stored type 1 scenes before and after shows exactly one new mix was saved.
        int mixes = WhiteNoiseDB.sharedInstance().getScenesByType(1).size();

        // The catalog Mixes tab's Add: the mix pad, which opens the sound picker.
        openCatalog(home, 1);
        shadowOf(home).clickMenuItem(R.id.menu_add);
        idle(1000);
        tap(home, 0, 1);
        shadowOf(home).clickMenuItem(R.id.save_mix);
        idle(1500);

        assertTrue(current(home) instanceof MixPadFragment);
        SoundScene mix = engine.getPlayItem().scene();
        assertTrue(engine.getPlayItem().isMixes());
        // The generated name joins the sound names; the two spaces after the comma are part of the
        // expected text.
        assertEquals("Heavy Rain,  Ocean Waves", mix.localizedName());
        assertTrue(engine.isPlaying());
        // Stream indexes follow the order the sounds were picked, 0 then 1.
        assertEquals(0, mix.get(0).streamIndex);
        assertEquals(1, mix.get(1).streamIndex);
        assertEquals(mixes + 1, WhiteNoiseDB.sharedInstance().getScenesByType(1).size());
        assertNotNull(WhiteNoiseDB.sharedInstance().getScene(mix.uid));

        // Adding to the two-sound mix: three more make five, the sixth is refused.
        shadowOf(home).clickMenuItem(R.id.menu_mix_add_sounds);
        idle(1000);
        // The first three taps bring the mix to five sounds and the last is the refused sixth,
        // which opens the dialog checked below.
        tap(home, 2, 3, 4, 0);
        TextView count = home.findViewById(R.id.count_text);
        assertEquals("5 of 5 Sounds", count.getText().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Back on the catalog, its Mixes tab lists the new mix at once.
        ShadowDialog.getLatestDialog().dismiss();
        // The first back press leaves the picker and the second leaves the pad.
        home.getOnBackPressedDispatcher().onBackPressed();
        idle(1000);
        home.getOnBackPressedDispatcher().onBackPressed();
        idle(1000);
        // The tab's row count equals the stored count, so the new mix shows without reloading the
        // catalog.
        assertEquals(mixes + 1, ((ListFragment) tab(home, 1)).getListView().getCount());
    }
}
