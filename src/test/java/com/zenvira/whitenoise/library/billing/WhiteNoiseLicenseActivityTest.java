/*
 * Checks licence handling on the home screen: the app leaves the shared LicenseHelper
 * uninitialised on its own, and once the test enables a check and it is denied, the next
 * MainActivity finishes at once and opens the store page.
 */
package com.zenvira.whitenoise.library.billing;

import static com.zenvira.whitenoise.app.stats.StatsFragmentTest.home;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zenvira.library.billing.LicenseHelper;
import com.zenvira.whitenoise.lite.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WhiteNoiseLicenseActivityTest {

    @Test
    public void theAppLeavesTheLicenceUncheckedAndARefusedLicenceClosesHomeForTheStorePage() throws Exception {
        MainActivity home = home();
        LicenseHelper licence = LicenseHelper.sharedInstance(home);
        assertEquals(LicenseHelper.POLICY_UNINITIALIZED, licence.getPolicyState());
        assertFalse(home.isFinishing());

        // A check the test turns on is refused (no licence server): the next home start gives way to the store page.
        LicenseHelper.set("test-key", new byte[]{1});
        licence.setEnabled(true);
        licence.checkAccess(null);
        // Read right after the call, so the denial is set before checkAccess returns.
        assertEquals(LicenseHelper.POLICY_DENIED, licence.getPolicyState());
        // The denied state lives in the shared helper, so a freshly built activity sees it.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals("https://play.google.com/store/apps/details?id=com.zenvira.whitenoise.lite",
                shadowOf(again).getNextStartedActivity().getDataString());
    }
}
