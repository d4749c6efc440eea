/*
 * Robolectric tests run the home screen against a MarketServer on loopback and check the
 * latest-post flow. Tapping the drawer's "Latest Post" row sends a request to /api/postcard, the
 * answer lights the toolbar badge, and the badged toolbar button opens PostCardActivity, whose
 * action button sends a view link back to home. A second test stops the server first and checks
 * that home shows a warning toast, keeps no post and stays usable. The static helpers startMarket,
 * until, home and drawer are public so other test classes can use them, and MarketLiteClientTest
 * imports two of them.
 */
package com.zenvira.whitenoise.library.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvira.library.views.PostCardActivity;
import com.zenvira.whitenoise.library.R;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.lite.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import market.MarketServer;

@RunWith(RobolectricTestRunner.class)
public class MarketEngineTest {

    /**
     * Started in setUp and stopped in tearDown, so each test gets its own server and its own URL.
     */
    private MarketServer server;

    /** The market stand-in on loopback is the app's market host (with the INTERNET permission); the engine starts without a post, as after a launch. */
    public static MarketServer startMarket() throws Exception {
        // Sets MarketEngine's static _self field to null by reflection, so whatever an earlier
        // test left there in the same JVM is not reused by the next sharedInstance call.
        java.lang.reflect.Field self = MarketEngine.class.getDeclaredField("_self");
        self.setAccessible(true);
        self.set(null, null);
        MarketServer server = new MarketServer().start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // commit writes the preference synchronously, so the host is already stored before home()
        // builds any activity that might read it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("service_dev_host", server.url()).commit();
        return server;
    }

    @Before
    public void setUp() throws Exception {
        server = startMarket();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the main looper while the app's calls to the server finish in real time. */
    public static void until(BooleanSupplier done) throws InterruptedException {
        // Runs at most 200 rounds of 20 ms of real sleep plus 100 ms of looper time, which is
        // about 4 s of wall clock and 20 s of looper time. It returns quietly on timeout, so each
        // caller asserts the condition itself afterwards.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            // idleFor advances the main looper's clock and runs what is due, so callbacks that the
            // app's network threads post to the main thread get delivered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    public static MainActivity home() throws InterruptedException {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(RuntimeEnvironment.getApplication());
        // Waits for WhiteNoiseEngine to finish initializing before MainActivity is created;
        // setup() then takes the activity through create, start and resume.
        until(() -> engine.isInitialized());
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps the drawer row with this text, as the user does. */
    public static void drawer(Activity home, String title) throws InterruptedException {
        ViewGroup list = home.findViewById(R.id.navigation_list);
        // Every row of navigation_list is cast to TextView, so a row of another type would throw.
        // Every row whose text matches is clicked, not only the first.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.contentEquals(((TextView) list.getChildAt(i)).getText())) list.getChildAt(i).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theUpdateBadgesHomeAndTheCardShowsItsTextAndImageAndItsButtonOpensTheLink() throws Exception {
        MainActivity home = home();
        // With no post yet, the drawer's post card asks the market for one; it arrives as the badge.
        drawer(home, "Latest Post");
        // The badge view is looked up once, and until polls that same view's visibility.
        View badge = home.findViewById(R.id.toolbar_second_badge);
        until(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // received keeps requests in arrival order, so index 0 is the first call the app made to
        // the server after launch.
        assertEquals("/api/postcard", server.received.get(0).path);
        assertEquals("2", server.received.get(0).wna);

        // The badged market button opens the unseen post's card, which then counts as read.
        home.findViewById(R.id.toolbar_second_group).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The badge goes INVISIBLE rather than GONE once the card is opened.
        assertEquals(View.INVISIBLE, badge.getVisibility());
        // The card is started for a result but not created by Robolectric, so the test builds
        // PostCardActivity itself from the recorded intent.
        ShadowActivity.IntentForResult card = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(2000, card.requestCode);
        PostCardActivity post = Robolectric.buildActivity(PostCardActivity.class, card.intent).setup().get();
        assertEquals(MarketServer.POST_DESCRIPTION, ((TextView) post.findViewById(R.id.postCardText)).getText().toString());
        assertNotNull(((ImageView) post.findViewById(R.id.postCardImage)).getDrawable());

        post.findViewById(R.id.postCardAction).performClick();
        // The action button finishes the card with RESULT_OK; the result intent is read from the
        // card's shadow.
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
        // Clears the recorded card intent, so that the next getNextStartedActivity returns only
        // what home starts in answer to the result.
        shadowOf(home).clearNextStartedActivities();
        // The test hands the card's result back to home by hand, using the same request code,
        // 2000.
        home.onActivityResult(card.requestCode, Activity.RESULT_OK, shadowOf(post).getResultIntent());
        Intent link = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The link is built from the server URL, the post's slug under /sound/ and its uid as the
        // id query parameter.
        assertEquals(server.url() + "/sound/" + MarketServer.POST_SLUG + "?id=" + MarketServer.POST_UID, link.getDataString());
    }

    @Test
    public void withTheServerStoppedHomeCarriesOnWithoutBadgeOrCard() throws Exception {
        // Stopped before home() is built, so the first request to the market already fails.
        server.stop();
        MainActivity home = home();
        shadowOf(home).clearNextStartedActivities();
        drawer(home, "Latest Post");
        // The toast appears at once, when the row is tapped with no post stored.
        assertEquals(home.getString(R.string.market_no_latest_post_warning), ShadowToast.getTextOfLatestToast());
        MarketEngine engine = MarketEngine.sharedInstance(home);
        // Waits until the engine reports that it would request again, which happens here after the
        // failed attempt.
        until(() -> engine.shouldRequestUpdate());
        assertNull(engine.getLatestPost());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.toolbar_second_badge).getVisibility());

        // Asking again finds no post either and opens nothing; home stays usable.
        drawer(home, "Latest Post");
        until(() -> engine.shouldRequestUpdate());
        // Still null because the started-activity list was cleared at launch and neither tap
        // opened anything.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertTrue(home.findViewById(R.id.play_button).isShown());
    }
}
