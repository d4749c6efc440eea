/*
 * Drives the catalog screen of a Robolectric-built home activity only through the UI: the
 * toolbar's Library button opens it, tab selection picks a page fragment, and synthetic touch
 * events reorder rows. The helpers openCatalog, tab and drag are static so other tests can reuse
 * them. tab reaches a page in two hops: from the nav host to its primary navigation fragment, then
 * to that fragment's tagged pager page. The test checks the shared database against each list,
 * then searches, plays and favorites a sound, and confirms that home and the pager reflect these
 * changes. UI steps are followed by idle so posted work can settle before the assertions.
 */
package app.catalog;

import static com.zenvira.whitenoise.app.mixes.MixCreateFragmentTest.home;
import static com.zenvira.whitenoise.app.mixes.MixCreateFragmentTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.database.model.SceneGroup;
import com.zenvira.whitenoise.lite.MainActivity;
import com.zenvira.whitenoise.lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import app.tracking.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class CatalogListFragmentTest {

    /** The catalog opened with the home toolbar's Library action, on the given tab. */
    public static Fragment openCatalog(MainActivity home, int position) throws InterruptedException {
        // Needs home to be a set-up MainActivity with its toolbar inflated; the one-second idle
        // after the click lets navigation attach the catalog before tab() looks it up.
        home.findViewById(R.id.toolbar_third_group).performClick();
        idle(1000);
        return tab(home, position);
    }

    /** The page fragment of a catalog tab (ViewPager2 tags its pages "f" + position). */
    public static Fragment tab(MainActivity home, int position) throws InterruptedException {
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(position).select();
        idle(1000);
        // The nav host's child manager names the current destination as its primary navigation
        // fragment, and that catalog fragment's own child manager holds the pager pages.
        Fragment catalog = home.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
        // Returns null if no page carries the tag, and the callers' getListView calls would then
        // fail on it.
        return catalog.getChildFragmentManager().findFragmentByTag("f" + position);
    }

    /** A long press on a row's handle, then a move onto another row and a lift. */
    static void drag(ListView list, int from, int to) throws InterruptedException {
        View handle = list.getChildAt(from).findViewById(R.id.drag_handle);
        // Coordinates are in list space. For a row whose top is 120 and a 48-pixel handle, y is
        // 144. x is half the handle's width, with no horizontal offset added.
        float x = handle.getWidth() / 2f, y = list.getChildAt(from).getTop() + handle.getHeight() / 2f;
        // The target reuses the handle's height, so the finger lands at the same offset inside the
        // destination row.
        float y2 = list.getChildAt(to).getTop() + handle.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // All three events share the down time t, so the list reads them as one gesture. The
        // one-second idle between DOWN and MOVE is the long press that starts the drag.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(1000);
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y2, 0));
        // UP lands where the MOVE ended, which drops the row there. The half-second idle lets the
        // new order reach the database before callers read it.
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y2, 0));
        idle(500);
    }

    @Test
    public void tabsListTheirScenesAndARowPlaysFiltersAndBecomesAFavoriteOnHome() throws Exception {
        // Engine and database are shared singletons, so edits made here reach the same data the
        // fragments list.
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(RuntimeEnvironment.getApplication());
        WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();
        MainActivity home = home(engine);
        openCatalog(home, 0);
        // One sound is appended to the playlist group, and the group is saved and put back. The
        // check on tab 2 expects exactly this one row.
        SceneGroup playlist = db.getGroup("playlist");
        playlist.add(db.getGroup("sounds").get(1));
        playlist.save();
        db.putGroup(playlist);

        // Tab 1 lists the mixes group and tab 0 the sounds group, and each list's row count must
        // equal its group's size.
        assertEquals(db.getGroup("mixes").size(), ((ListFragment) tab(home, 1)).getListView().getCount());
        assertEquals(1, ((ListFragment) tab(home, 2)).getListView().getCount());
        ListView sounds = ((ListFragment) tab(home, 0)).getListView();
        assertEquals(db.getGroup("sounds").size(), sounds.getCount());
        String first = db.getGroup("sounds").get(0).uid;
        // Dragging row 0 onto row 2 moves its uid to index 2 of the stored group, so an order A,
        // B, C becomes B, C, A.
        drag(sounds, 0, 2);
        assertEquals(first, db.getGroup("sounds").get(2).uid);

        SearchView search = home.findViewById(R.id.menu_search);
        search.setIconified(false);
        // The query filters the sounds list down to a single row, and the play step below expects
        // that row to be Thunder.
        search.setQuery("thun", false);
        idle(300);
        assertEquals(1, sounds.getCount());
        // A row click starts playback of that row's scene in the engine.
        sounds.performItemClick(sounds.getChildAt(0), 0, 0);
        idle(500);
        assertTrue(engine.isPlaying());
        assertEquals("Thunder", engine.getPlayItem().scene().localizedName());
        // The row's favorite check marks the currently playing scene as a favorite.
        sounds.getChildAt(0).findViewById(R.id.favorite_check).performClick();
        idle(300);
        assertTrue(engine.isFavorite(engine.getPlayItem().scene()));

        // Back returns to home. Its scene name and favorite icon must show the catalog's play and
        // favorite, and the icon is compared by the drawable resource it was created from.
        home.getOnBackPressedDispatcher().onBackPressed();
        idle(1000);
        assertEquals("Thunder", ((TextView) home.findViewById(R.id.scene_name)).getText().toString());
        ImageView favorite = home.findViewById(R.id.favorite_button);
        assertEquals(R.drawable.favorite_on_icon, shadowOf(favorite.getDrawable()).getCreatedFromResId());

        AppUtils.openLaunchScreen(home, false, true); // the home badge's way in when imports wait
        idle(1000);
        // Index 3 is the fourth catalog page, and the call must switch the pager there.
        assertEquals(3, ((ViewPager2) home.findViewById(R.id.catalog_pager)).getCurrentItem());
    }
}
