/*
 * Checks the consent flow against the user-messaging consent status and AppLovin's privacy
 * settings. The status starts UNKNOWN and two home starts leave it NOT_REQUIRED. The AppLovin
 * consent flag is set but false, and the log shows exactly one consent info request.
 */
package com.zenvira.ads;

import static com.zenvira.whitenoise.app.stats.StatsFragmentTest.home;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ConsentUtilsTest {

    @Test
    public void theFirstHomeStartRunsTheConsentFlowOnceAndPassesItsAnswerOn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConsentInformation consent = UserMessagingPlatform.getConsentInformation(app);
        assertEquals(ConsentInformation.ConsentStatus.UNKNOWN, consent.getConsentStatus());
        // home() is called twice so that the log count can show the second start made no new
        // request.
        home();
        home();
        assertEquals(ConsentInformation.ConsentStatus.NOT_REQUIRED, consent.getConsentStatus());
        assertTrue(AppLovinPrivacySettings.isUserConsentSet(app));
        assertFalse(AppLovinPrivacySettings.hasUserConsent(app)); // only an obtained consent counts
        // Counts the ConsentUtils-tagged log entries that contain the request message; a count of
        // 1 means the second start skipped the request.
        assertEquals(1, ShadowLog.getLogsForTag("ConsentUtils").stream()
                .filter(log -> log.msg.contains("Requesting consent info update")).count());
    }
}
