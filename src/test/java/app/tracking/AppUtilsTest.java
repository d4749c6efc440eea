/*
 * Checks the app helpers behind drawer items and the news check, using a market test server and
 * home builders from another test class. download clears the recorded starts, taps the drawer's
 * Download item and returns the next started activity, so each call sees only its own tap's
 * intent. The first test walks Download through its cases in order: an unseen post, then the
 * market ad, then an installed market app, then a debug preference. The second test checks the
 * news check, the drawer's News link and the footer link when no remote news item exists.
 */
package app.tracking;

import static com.zenvira.whitenoise.library.market.MarketEngineTest.drawer;
import static com.zenvira.whitenoise.library.market.MarketEngineTest.home;
import static com.zenvira.whitenoise.library.market.MarketEngineTest.startMarket;
import static com.zenvira.whitenoise.library.market.MarketEngineTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;

import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.PostCardActivity;
import com.zenvira.library.views.WebActivity;
import com.zenvira.whitenoise.app.shared.CustomAdActivity;
import com.zenvira.whitenoise.library.R;
import com.zenvira.whitenoise.lite.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import market.MarketServer;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    private static Intent download(MainActivity home) throws InterruptedException {
        // Clearing first keeps an intent left from an earlier action from being mistaken for this
        // tap's.
        shadowOf(home).clearNextStartedActivities();
        drawer(home, "Download");
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void downloadOpensTheUnseenPostThenTheMarketAppTheWebStoreOrTheMarketAd() throws Exception {
        MarketServer server = startMarket();
        MainActivity home = home();
        drawer(home, "Latest Post");
        // The server is stopped only once the second toolbar badge is visible, so the later taps
        // need no network.
        until(() -> home.findViewById(R.id.toolbar_second_badge).getVisibility() == View.VISIBLE);
        server.stop();

        // The first tap opens the post card.
        assertEquals(PostCardActivity.class.getName(), download(home).getComponent().getClassName());
        // The post is seen now: without the market app the market ad shows.
        assertEquals(CustomAdActivity.class.getName(), download(home).getComponent().getClassName());

        PackageInfo market = new PackageInfo();
        market.packageName = "com.zenvira.whitenoise.market";
        // Robolectric's package manager now reports the market package as installed, so Download
        // opens the market app's own URI instead of the ad.
        shadowOf(home.getPackageManager()).installPackage(market);
        assertEquals("com.zenvira.whitenoisemarket:///", download(home).getDataString());

        shadowOf(home.getPackageManager()).deletePackage(market.packageName);
        // commit writes the flag synchronously, before the next tap reads it. With the package
        // removed and this flag on, Download opens the web store address.
        Utils.getDefaultSharedPreferences(home).edit().putBoolean("service_nbo_debug", true).commit();
        assertEquals("https://soundstore.example", download(home).getDataString());
    }

    @Test
    public void withoutARemoteNewsItemNoNewsShowsAndTheDrawerLinksOpenTheirPages() throws Exception {
        MainActivity home = home();
        shadowOf(home).clearNextStartedActivities();
        // Remote config answers with the app's defaults, which hold no news item.
        assertFalse(AppUtils.showNews(home, true));
        assertNull(shadowOf(home).getNextStartedActivity());

        drawer(home, "News");
        Intent news = shadowOf(home).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), news.getComponent().getClassName());
        assertEquals("https://www.company.example/blog", news.getStringExtra(WebActivity.EXTRA_WEB_LINK));

        // The footer tap both opens its link and records it in the default preferences under
        // footerLastUrl.
        home.findViewById(R.id.footer_text).performClick();
        assertEquals("http://www.vendor.example/", shadowOf(home).getNextStartedActivity().getDataString());
        assertEquals("http://www.vendor.example/", Utils.getDefaultSharedPreferences(home).getString("footerLastUrl", ""));
    }
}
