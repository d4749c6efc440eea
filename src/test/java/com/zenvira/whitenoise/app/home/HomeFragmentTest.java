/*
 * Drives the home screen under Robolectric against the shared engine, checking play and pause with
 * the foreground service's notification, stepping through scenes, a favourite that survives an
 * engine restart, the link between music volume, seek bar and volume keys, the drawer's Mixes
 * entry and the overflow menu. Each test first calls home(), which blocks until the engine's init
 * is done and then builds the activity. The waitFor and idle helpers advance the main looper so
 * that posted work and background database replies land before the assertions. The engine field is
 * shared by home() and the tests, and the service field lets the @After hook destroy any service a
 * test started.
 */
package com.zenvira.whitenoise.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvira.whitenoise.app.HelpActivity;
import com.zenvira.whitenoise.library.R;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.WhiteNoiseService;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.database.model.ScenePlay;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.lite.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /**
     * Set by home() on every call, so after engine.destroy() it points at the new shared instance.
     */
    private WhiteNoiseEngine engine;
    /**
     * Stays null unless a test builds the service from the recorded intent; stopService reads it.
     */
    private ServiceController<WhiteNoiseService> service;

    /** A service left running would end the test process on a later EXIT_APP (quit). */
    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    /** Waits for the engine's init to finish (its init message is cleared), then opens the home screen. */
    private MainActivity home() throws InterruptedException {
        engine = WhiteNoiseEngine.sharedInstance(RuntimeEnvironment.getApplication());
        // Without this wait the activity could bind to an engine whose play item is not yet
        // loaded.
        waitFor(() -> engine.getInitMessage().isEmpty());
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Half a second of looper time lets the fragments start and their first UI updates post.
        idle(500);
        return home;
    }

    /** The engine reads and writes its database in the background: runs the main looper until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds, and it gives up without failing: a condition that never holds costs
        // 20 s of looper time and about 4 s of real time, and the caller's assertion then reports
        // the failure.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle(100);
            // Idling runs only main-thread work, so the real sleep gives background database
            // threads time to finish.
            Thread.sleep(20);
        }
    }

    private static void idle(long millis) {
        // idleFor moves the paused looper's clock forward and runs the tasks that fall due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playStartsTheSoundAndTheForegroundServiceAndPauseStopsIt() throws Exception {
        MainActivity home = home();
        // The engine outlives earlier tests, so playback is stopped first to give a known start.
        engine.stopSound();
        home.findViewById(R.id.play_button).performClick();
        waitFor(engine::isPlaying);
        assertTrue(engine.isPlaying());

        // Robolectric records startService calls instead of running them, so the test takes the
        // intent and builds the service itself.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(WhiteNoiseService.class.getName(), start.getComponent().getClassName());
        // create() then startCommand(flags 0, startId 1) runs the service's start path, which
        // posts the foreground notification read next.
        service = Robolectric.buildService(WhiteNoiseService.class, start).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(3, notification.actions.length);
        assertEquals(engine.getPlayItem().scene().localizedName(), notification.extras.getString(Notification.EXTRA_TITLE));

        home.findViewById(R.id.play_button).performClick();
        // No wait here, so the pause is expected to take effect synchronously within the click.
        assertFalse(engine.isPlaying());
    }

    @Test
    public void nextAndPreviousMoveThroughTheCatalog() throws Exception {
        MainActivity home = home();
        ScenePlay play = engine.getPlayItem();
        SoundScene first = play.scene();
        // Wraps with modulo: in a play item of size 5 whose first scene is at index 4, the
        // following scene is at index 0.
        SoundScene following = play.get((play.find(first) + 1) % play.size());

        home.findViewById(R.id.next_button).performClick();
        // The scene changes off the main thread, so this polls; the label check after it confirms
        // the UI followed the engine.
        waitFor(() -> following.equals(engine.getPlayItem().scene()));
        assertEquals(following, engine.getPlayItem().scene());
        assertEquals(following.localizedName(), ((TextView) home.findViewById(R.id.scene_name)).getText().toString());

        home.findViewById(R.id.prev_button).performClick();
        waitFor(() -> first.equals(engine.getPlayItem().scene()));
        assertEquals(first, engine.getPlayItem().scene());
    }

    @Test
    public void favouriteSticksAfterARestart() throws Exception {
        MainActivity home = home();
        SoundScene scene = engine.getPlayItem().scene();
        // The expected value is the opposite of the current flag, so the test holds whichever
        // state earlier tests left.
        boolean favourite = !engine.isFavorite(scene);
        home.findViewById(R.id.favorite_button).performClick();
        // The flag is saved in the background; the restart waits for the write.
        waitFor(() -> WhiteNoiseDB.sharedInstance().getScene(scene.uid).isFavorite() == favourite);

        // After destroy, home() fetches a fresh shared instance that reloads from the database, so
        // the check reads stored state, not memory.
        engine.destroy();
        home();
        SoundScene reloaded = engine.getPlayItem().scene();
        assertEquals(scene.uid, reloaded.uid);
        assertEquals(favourite, engine.isFavorite(reloaded));
    }

    @Test
    public void volumeBarAndVolumeKeysChangeTheMusicStream() throws Exception {
        MainActivity home = home();
        AudioManager audio = (AudioManager) home.getSystemService(Context.AUDIO_SERVICE);
        // Starting the stream at 0 makes any change caused by the seek bar visible.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        SeekBar bar = home.findViewById(R.id.volume_seek_bar);
        // The assertion below expects this setProgress call from code to leave the stream at 0;
        // only the key press that follows changes it.
        bar.setProgress(49);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // A key press on the bar moves it as a user does, to 50%.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // For a max of 15, 50% maps to 15 / 2 = 7 by integer division.
        assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        home.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(max / 2 + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Continuing that example, volume 8 gives round(8 × 100 / 15) = round(53.3) = 53 on the
        // bar.
        assertEquals(Math.round((max / 2 + 1) * 100f / max), bar.getProgress());
    }

    @Test
    public void mixesInTheDrawerShowsTheMixesGroup() throws Exception {
        MainActivity home = home();
        ViewGroup list = home.findViewById(R.id.navigation_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            // Every drawer child is cast to TextView; contentEquals compares the label with
            // whatever CharSequence getText returns.
            if ("Mixes".contentEquals(((TextView) item).getText())) item.performClick();
        }
        waitFor(() -> "mixes".equals(engine.getPlayItem().group().uid));
        assertEquals("mixes", engine.getPlayItem().group().uid);
        assertEquals("Mixes", home.getSupportActionBar().getTitle().toString());
        assertTrue(engine.getPlayItem().scene().isMix());
    }

    @Test
    public void overflowMenuSharesHelpsRatesAndQuits() throws Exception {
        MainActivity home = home();
        // clickMenuItem returns the activity's handled result, so true means the share item was
        // found and acted on.
        assertTrue(shadowOf(home).clickMenuItem(R.id.menu_share));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(home).getNextStartedActivity().getAction());

        shadowOf(home).clickMenuItem(R.id.menu_settings);
        // Advancing the looper lets any posted start run before the next started activity is read.
        idle(500);
        Intent help = shadowOf(home).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());

        shadowOf(home).clickMenuItem(R.id.menu_rate);
        assertEquals(Intent.ACTION_VIEW, shadowOf(home).getNextStartedActivity().getAction());

        // Playback is started so the quit below can be seen to stop it.
        home.findViewById(R.id.play_button).performClick();
        waitFor(() -> engine.isPlaying());
        assertTrue(shadowOf(home).clickMenuItem(R.id.menu_quit));
        idle(500);
        assertTrue(home.isFinishing());
        assertFalse(engine.isPlaying());
    }
}
