/*
 * Drives the timer editor end to end under Robolectric. openEditor boots the home activity, waits
 * for the shared engine to initialise and play, then opens the editor for a new timer and returns
 * its list. tapRow and pick then work the editor's rows and the option dialog each row opens, and
 * the Save menu item commits. pick always reads the latest alert dialog, so each pick must follow
 * the tapRow that opened its dialog. The test checks a refused alarm, then a one-minute stop timer
 * that is scheduled, shown on home and stops the sound when reported as fired.
 */
package com.zenvira.whitenoise.app.timers;

import static com.zenvira.whitenoise.app.mixes.MixCreateFragmentTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenvira.whitenoise.library.R;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.events.Event;
import com.zenvira.whitenoise.library.events.EventScheduler;
import com.zenvira.whitenoise.lite.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;


import app.tracking.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class TimerEditFragmentTest {

    /**
     * Resolves the screen on show: the nav host fragment's child manager holds the navigation
     * destinations, and its primary navigation fragment is the one currently displayed.
     */
    private static Fragment current(MainActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** Taps the editor row whose title is the given text. */
    private static void tapRow(ListView list, String title) throws InterruptedException {
        // Only rows laid out in the list are children, so a row scrolled off screen is not found
        // and the AssertionError below is thrown.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.timer_option_title);
            if (title.contentEquals(t.getText())) {
                // Passes the child index as both position and id, which matches the adapter
                // position only while the list is not scrolled.
                list.performItemClick(list.getChildAt(i), i, i);
                idle(500);
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * Clicks the entry with the given label in the most recent alert dialog; the cast needs the
     * dialog's items to be CharSequence values.
     */
    private static void pick(String item) throws InterruptedException {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (item.contentEquals((CharSequence) items.getItemAtPosition(i))) {
                shadowOf(dialog).clickOnItem(i);
                idle(300);
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    /**
     * Set by openEditor, so every test must call it before using these fields.
     */
    private MainActivity home;
    private WhiteNoiseEngine engine;

    /** Starts the home screen, plays the current sound and opens the editor for a new timer. */
    private ListView openEditor() throws InterruptedException {
        engine = WhiteNoiseEngine.sharedInstance(RuntimeEnvironment.getApplication());
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits up to 300 rounds of idle(100) for the engine to finish starting before its play
        // state is read.
        for (int i = 0; i < 300 && !engine.isInitialized(); i++) idle(100);
        idle(500);
        // The shared engine may already be playing, so play is pressed only when it is not.
        if (!engine.isPlaying()) home.findViewById(R.id.play_button).performClick();
        for (int i = 0; i < 50 && !engine.isPlaying(); i++) idle(100);
        assertTrue(engine.isPlaying());
        // A null event asks for a new timer rather than editing an existing one.
        AppUtils.openEventEditor(home, null);
        idle(500);
        return ((TimerEditFragment) current(home)).getListView();
    }


    @Test
    public void oneMinuteSleepTimerIsListedAndStopsTheSound() throws Exception {
        ListView list = openEditor();
        // An alarm with no sound chosen is refused and the editor stays.
        tapRow(list, "Event");
        pick("Sound Alarm");
        shadowOf(home).clickMenuItem(R.id.menu_save_timer);
        idle(500);
        assertEquals("Choose a sound for the alarm.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(current(home) instanceof TimerEditFragment);

        tapRow(list, "Event");
        pick("Stop Sounds");
        tapRow(list, "Type");
        pick("Duration");
        tapRow(list, "Time");
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Hour 0, minute 1 makes a 60 s countdown, the value the search below keys on.
        picker.updateTime(0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
        shadowOf(home).clickMenuItem(R.id.menu_save_timer);
        idle(1000);

        Event timer = null;
        // Keeps the last event with a 60 s countdown; if none was saved, timer stays null and the
        // next line fails with a NullPointerException.
        for (Event e : engine.getTimerEvents()) if (e.getCountdown() == 60) timer = e;
        assertEquals("Sound Stops", timer.getName());
        assertTrue(engine.isEventScheduled(timer));
        // Home's event panel shows the coming timer.
        assertEquals(View.VISIBLE, home.findViewById(R.id.event_panel).getVisibility());
        assertTrue(((ViewGroup) home.findViewById(R.id.event_list)).getChildCount() > 0);

        // The scheduler reports the fire (its clock is the wall clock): the sound stops.
        engine.eventSchedulerUpdated(timer, EventScheduler.EVENT_STATE_TRIGGERED);
        idle(300);
        assertFalse(engine.isPlaying());
    }
}
