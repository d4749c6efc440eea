/*
 * Builds home and inspects the banner slot. The slot's first child must be the mediation banner
 * set to AdMob, its app banner view must be gone, and its ad root must hold a visible AdView whose
 * first child reads Ad.
 */
package com.zenvira.ads;

import static com.zenvira.whitenoise.app.stats.StatsFragmentTest.home;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.zenvira.whitenoise.lite.MainActivity;
import com.zenvira.whitenoise.lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdMediationControllerTest {

    @Test
    public void homeBannerSlotShowsTheAdMobBannerInPlaceOfTheAppBanner() throws Exception {
        MainActivity home = home();
        ViewGroup slot = home.findViewById(R.id.ad_container);
        assertEquals(View.VISIBLE, slot.getVisibility());
        // The cast expects the slot's first child to be the banner wrapper, and any other view
        // there fails with a ClassCastException.
        UniversalBannerAdView banner = (UniversalBannerAdView) slot.getChildAt(0);
        // No service-menu choice and no remote value: AdMob, the controller's default.
        assertEquals("admob", banner.getMediationProviderName());
        assertNull(banner.findViewById(R.id.adForeground)); // the loaded ad replaced the app's own banner
        ViewGroup root = banner.findViewById(R.id.adRoot);
        // The AdView is expected as the first child of adRoot, and its own first child as a
        // TextView.
        AdView ad = (AdView) root.getChildAt(0);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals("Ad", ((TextView) ad.getChildAt(0)).getText().toString());
    }
}
