/*
 * A Robolectric test launches MainSplashActivity and runs the main looper until it starts its next
 * activity. It checks that this activity is MainActivity and that WhiteNoiseEngine is already
 * initialized at that point. It then builds MainActivity from that intent and waits for the home
 * screen to show the catalog's first sound and its play button.
 */
package com.zenvira.whitenoise.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.zenvira.whitenoise.library.WhiteNoiseEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensTheHomeScreenWithTheEngineReady() throws InterruptedException {
        // Robolectric creates the Application class named in the manifest, so this checks that it
        // is WhiteNoiseApp.
        assertTrue(RuntimeEnvironment.getApplication() instanceof WhiteNoiseApp);
        ActivityController<MainSplashActivity> splash = Robolectric.buildActivity(MainSplashActivity.class).setup();
        Intent next = null;
        // Up to 100 rounds of 100 ms of looper time, 10 s in all with no real sleep, so the
        // splash's hand-off has to run on the main looper's clock.
        for (int i = 0; i < 100 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(splash.get()).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The engine must already be ready when the splash hands over, not just eventually.
        assertTrue(WhiteNoiseEngine.sharedInstance(splash.get()).isInitialized());

        MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The home screen shows the first sound of the shipped catalog with its play control, once
        // the engine's database thread has loaded the play item.
        TextView name = home.findViewById(R.id.scene_name);
        // Up to 200 rounds of 50 ms of real sleep plus 100 ms of looper time, about 10 s of wall
        // clock. The loop stops at the first non-empty text.
        for (int i = 0; i < 200 && name.getText().length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals("Heavy Rain", name.getText().toString());
        assertTrue(home.findViewById(R.id.play_button).isShown());
    }
}
