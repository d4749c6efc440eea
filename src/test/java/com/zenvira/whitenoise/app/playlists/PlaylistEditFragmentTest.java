/*
 * Puts two sounds in the stored playlist, opens it in the editor and reorders them by a long-press
 * drag on the first row's handle, checking that the new order is stored. It then plays from the
 * first row and fires the scheduled item-end event by hand to check that playback moves on to the
 * next item.
 */
package com.zenvira.whitenoise.app.playlists;

import static com.zenvira.whitenoise.app.mixes.MixCreateFragmentTest.current;
import static com.zenvira.whitenoise.app.mixes.MixCreateFragmentTest.home;
import static com.zenvira.whitenoise.app.mixes.MixCreateFragmentTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.zenvira.whitenoise.library.R;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.database.model.SceneGroup;
import com.zenvira.whitenoise.library.events.Event;
import com.zenvira.whitenoise.lite.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.tracking.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class PlaylistEditFragmentTest {

    /**
     * Reads only the first two items; a group with fewer than two throws.
     */
    private static String names(SceneGroup group) {
        return group.get(0).localizedName() + "|" + group.get(1).localizedName();
    }

    @Test
    public void reorderIsKeptAndPlayingMovesOnWhenTheItemsTimeIsUp() throws Exception {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(RuntimeEnvironment.getApplication());
        MainActivity home = home(engine);
        WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();
        SceneGroup playlist = db.getGroup("playlist");
        // Each scene is fetched again by uid rather than reused from the sounds group.
        playlist.add(db.getScene(db.getGroup("sounds").get(0).uid));
        playlist.add(db.getScene(db.getGroup("sounds").get(1).uid));
        // Both save and putGroup run before the editor opens, so the editor reads these two items.
        playlist.save();
        db.putGroup(playlist);

        AppUtils.openPlaylist(home, "playlist");
        idle(1000);
        ListView list = ((PlaylistEditFragment) current(home)).getListView();
        // The two added items must be at indexes 0 and 1, so the playlist is expected to be empty
        // before this test.
        assertEquals("Heavy Rain|Ocean Waves", names(playlist));

        // A long press on the first row's handle, then a drag below the second row.
        View handle = list.getChildAt(0).findViewById(R.id.drag_handle);
        // x is the handle's centre; y is the first row's top plus half the handle's bottom, which
        // lands on the handle when it sits near the row's top.
        float x = handle.getLeft() + handle.getWidth() / 2f, y = list.getChildAt(0).getTop() + handle.getBottom() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding the touch for 800 ms of looper time passes the long-press timeout before the
        // move starts the drag.
        idle(800);
        // Two pixels above the second row's bottom keeps the drop point inside that row.
        float to = list.getChildAt(1).getBottom() - 2;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 900, MotionEvent.ACTION_MOVE, x, to, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 950, MotionEvent.ACTION_UP, x, to, 0));
        idle(1000);
        // The order is read back from the database, so the reorder must be saved, not only shown.
        assertEquals("Ocean Waves|Heavy Rain", names(db.getGroup("playlist")));

        // Tapping the first row plays the playlist from it, with its duration scheduled.
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle(1000);
        assertTrue(engine.isPlaying());
        assertEquals("Ocean Waves", engine.getPlayItem().scene().localizedName());
        // The first event with tag 2 is the one for the playing item; its countdown is expected to
        // be 600.
        Event next = engine.getEventScheduler().getEventsWithTag(2).get(0);
        assertEquals(600, next.getCountdown());

        // When the item's time is up the scheduler fires the event and the next item plays.
        engine.eventSchedulerUpdated(next, 1);
        idle(1000);
        assertTrue(engine.isPlaying());
        assertEquals("Heavy Rain", engine.getPlayItem().scene().localizedName());
    }
}
