/*
 * Builds a playlist from the add dialog by tapping one sound and one mix, saves it, and checks the
 * stored playlist grows by those two in order, with the mix's play duration. It then lowers the
 * engine's playlist limit to the new size and checks that opening a new playlist shows a dialog
 * and leaves the home screen in place. Taps go through AppHost.touch, and the other helpers come
 * from MixCreateFragmentTest.
 */
package com.zenvira.whitenoise.app.playlists;

import static com.zenvira.whitenoise.app.mixes.MixCreateFragmentTest.current;
import static com.zenvira.whitenoise.app.mixes.MixCreateFragmentTest.home;
import static com.zenvira.whitenoise.app.mixes.MixCreateFragmentTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.zenvira.whitenoise.library.R;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.database.model.SceneGroup;
import com.zenvira.whitenoise.lite.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.tracking.AppUtils;
import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class PlaylistCreateFragmentTest {

    /** A finger's tap on the shown part of a row, so the list takes it as an item click. */
    private static void tap(View row) throws InterruptedException {
        // A real touch, not performItemClick, so the list's own hit testing picks the row.
        AppHost.touch(row);
        idle(300);
    }

    @Test
    public void aTappedSoundAndMixAreAddedAndAFullPlaylistRefusesMore() throws Exception {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(RuntimeEnvironment.getApplication());
        MainActivity home = home(engine);
        // The size is read first so the checks hold however many items earlier tests left.
        int before = WhiteNoiseDB.sharedInstance().getGroup("playlist").size();

        // The add dialog's New Playlist; rows are: "Sounds", the sounds, "Mixes", the mixes.
        AppUtils.showAddDialog(home, false);
        ShadowDialog.getLatestDialog().findViewById(R.id.add_new_playlist_button).performClick();
        idle(1000);
        ListView list = ((PlaylistCreateFragment) current(home)).getListView();
        // Child 1 is the first sound, right after the Sounds header row.
        tap(list.getChildAt(1));
        // The last visible child is taken as the mix; the checks below expect it to be the first
        // stored mix.
        tap(list.getChildAt(list.getChildCount() - 1));
        shadowOf(home).clickMenuItem(R.id.save);
        idle(1000);

        assertTrue(current(home) instanceof com.zenvira.whitenoise.app.home.HomeFragment);
        SceneGroup playlist = WhiteNoiseDB.sharedInstance().getGroup("playlist");
        assertEquals(before + 2, playlist.size());
        assertEquals("Heavy Rain", playlist.get(before).localizedName());
        assertEquals(WhiteNoiseDB.sharedInstance().getGroup("mixes").get(0).uid, playlist.get(before + 1).uid);
        assertEquals(600, playlist.get(before + 1).playDuration);

        // With the engine's limit reached the editor is not opened.
        int max = WhiteNoiseEngine.Config.maxPlaylistItems;
        // maxPlaylistItems is static, so setting it to the new size makes the playlist full; the
        // finally block restores it for later tests in the same process.
        WhiteNoiseEngine.Config.maxPlaylistItems = before + 2;
        try {
            AppUtils.openNewPlaylist(home);
            idle(500);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertTrue(current(home) instanceof com.zenvira.whitenoise.app.home.HomeFragment);
        } finally {
            WhiteNoiseEngine.Config.maxPlaylistItems = max;
        }
    }
}
