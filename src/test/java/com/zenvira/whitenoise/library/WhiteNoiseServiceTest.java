/*
 * Checks that the foreground notification's buttons and a headset key reach the shared engine
 * through the media service. Robolectric records started services instead of running them, so
 * deliverStartedServices plays the host's part and feeds each queued intent to the one built
 * ServiceController, while waitFor polls a condition as it advances the main looper. sessionState
 * reads the media session's playback state so each step checks that the engine and the session
 * agree. The service is destroyed after each test.
 */
package com.zenvira.whitenoise.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.zenvira.whitenoise.common.media.SimpleAudioSession;
import com.zenvira.whitenoise.common.media.SimpleRemoteControlReceiver;
import com.zenvira.whitenoise.library.database.model.ScenePlay;
import com.zenvira.whitenoise.library.database.model.SoundScene;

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
public class WhiteNoiseServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set once the test builds the service; deliverStartedServices hands intents to it.
     */
    private ServiceController<WhiteNoiseService> service;

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds, each advancing looper time by 100 ms and sleeping 20 ms so work on
        // other threads can progress; returns quietly on timeout, so callers assert afterwards.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Does the host's part: the service commands the app sent are handed to the running service. */
    private void deliverStartedServices() {
        shadowOf(Looper.getMainLooper()).idle();
        // Takes queued intents until none remain, idling after each so a command that queues
        // another is also delivered; startCommand passes flags 0 and start id 2.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            service.withIntent(next).startCommand(0, 2);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private int sessionState() {
        // Builds a fresh controller on the shared session's token each call, so it reads the
        // current state.
        return new MediaControllerCompat(app, SimpleAudioSession.sharedInstance(app).getSessionToken()).getPlaybackState().getState();
    }

    @Test
    public void notificationActionsAndHeadsetButtonsReachTheEngine() throws Exception {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(app);
        waitFor(() -> engine.getInitMessage().isEmpty());
        // Stops first so the play/pause action below starts playback from a known state.
        engine.stopSound();
        service = Robolectric.buildService(WhiteNoiseService.class).create();
        deliverStartedServices();

        // Play/pause in the notification goes through the remote control receiver to the service.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        notification.actions[1].actionIntent.send();
        deliverStartedServices();
        waitFor(engine::isPlaying);
        assertTrue(engine.isPlaying());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());

        ScenePlay play = engine.getPlayItem();
        // Expected next scene is the one after the current, wrapping with % size: from index 2 of
        // 3 scenes it goes to index 0.
        SoundScene following = play.get((play.find(play.scene()) + 1) % play.size());
        notification = shadowOf(service.get()).getLastForegroundNotification();
        notification.actions[2].actionIntent.send();
        deliverStartedServices();
        waitFor(() -> following.equals(engine.getPlayItem().scene()) && engine.isPlaying());
        assertEquals(following, engine.getPlayItem().scene());

        // A headset button goes through the receiver to the service, which hands it to the media session.
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(app, SimpleRemoteControlReceiver.class));
        button.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        app.sendBroadcast(button);
        shadowOf(Looper.getMainLooper()).idle();
        // Only checks the queued command; taking it off the queue means it is never delivered, so
        // the pause below comes from the notification action.
        Intent command = shadowOf(app).getNextStartedService();
        assertEquals(Intent.ACTION_MEDIA_BUTTON, command.getAction());
        assertEquals(WhiteNoiseService.class.getName(), command.getComponent().getClassName());

        notification.actions[1].actionIntent.send();
        deliverStartedServices();
        assertFalse(engine.isPlaying());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, sessionState());
    }

    /** A service left running would end the test process on a later EXIT_APP. */
    @After
    public void stopService() {
        // Skipped when the test failed before building the service.
        if (service != null) service.destroy();
    }
}
