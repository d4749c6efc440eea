package com.zenvira.whitenoise.app.home;

import static com.zenvira.whitenoise.app.stats.StatsFragmentTest.home;
import static com.zenvira.whitenoise.library.market.MarketEngineTest.drawer;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.lite.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityBaseTest {

    @Test
    public void theDrawersUpgradeItemOpensTheUpgradePage() throws Exception {
        MainActivity home = home();
        shadowOf(home).clearNextStartedActivities();
        drawer(home, "Upgrade");
        Intent upgrade = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, upgrade.getAction());
        assertEquals(Utils.getAppUpgradeUrl(home), upgrade.getDataString());
    }
}
