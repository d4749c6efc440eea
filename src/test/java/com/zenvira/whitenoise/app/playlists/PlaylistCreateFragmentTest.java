package com.zenvira.whitenoise.app.playlists;

import static com.zenvira.whitenoise.app.mixes.MixCreateFragmentTest.current;
import static com.zenvira.whitenoise.app.mixes.MixCreateFragmentTest.home;
import static com.zenvira.whitenoise.app.mixes.MixCreateFragmentTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

@RunWith(RobolectricTestRunner.class)
public class PlaylistCreateFragmentTest {

    @Test
    public void twoChosenSoundsAreAddedAndAFullPlaylistRefusesMore() throws Exception {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(RuntimeEnvironment.getApplication());
        MainActivity home = home(engine);
        int before = WhiteNoiseDB.sharedInstance().getGroup("playlist").size();

        // The catalog's add on the Playlist tab; rows are: "Sounds", the sounds, "Mixes", the mixes.
        AppUtils.openNewPlaylist(home);
        idle(1000);
        ListView list = ((PlaylistCreateFragment) current(home)).getListView();
        list.performItemClick(list.getChildAt(1), 1, 1);
        list.performItemClick(list.getChildAt(2), 2, 2);
        shadowOf(home).clickMenuItem(R.id.save);
        idle(1000);

        assertTrue(current(home) instanceof com.zenvira.whitenoise.app.home.HomeFragment);
        SceneGroup playlist = WhiteNoiseDB.sharedInstance().getGroup("playlist");
        assertEquals(before + 2, playlist.size());
        assertEquals("Heavy Rain", playlist.get(before).localizedName());
        assertEquals("Ocean Waves", playlist.get(before + 1).localizedName());
        assertEquals(600, playlist.get(before + 1).playDuration);

        // With the engine's limit reached the editor is not opened.
        int max = WhiteNoiseEngine.Config.maxPlaylistItems;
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
