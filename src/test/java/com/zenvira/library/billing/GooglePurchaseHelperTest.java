/*
 * Exercises the store purchase helper. A restore with nothing bought leaves the count at zero, and
 * purchases handed straight to onPurchasesUpdated are counted and reported as bought only when
 * their state qualifies.
 */
package com.zenvira.library.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GooglePurchaseHelperTest {

    /**
     * Builds a Purchase from hand-written order JSON with an empty signature. The token comes from
     * the sku, so generator gets t-generator and each purchase keeps a distinct token.
     */
    private static Purchase purchase(String sku, int state) throws Exception {
        return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseState\":" + state
                + ",\"purchaseToken\":\"t-" + sku + "\",\"acknowledged\":true}", "");
    }

    @Test
    public void aRestoreFindsNothingBoughtAndOnlyCompletedPurchasesCount() throws Exception {
        GooglePurchaseHelper helper = (GooglePurchaseHelper) GooglePurchaseHelper.sharedInstance(RuntimeEnvironment.getApplication());
        helper.initIAP("test-key");
        helper.restoreAppStorePurchases();
        // Draining the main looper delivers the restore's result before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, helper.getPurchasesCount());
        assertFalse(helper.haveAppStorePurchased("generator"));

        // The store's answer, as a test hands it over: a completed purchase and a pending one.
        helper.onPurchasesUpdated(Arrays.asList(purchase("generator", 0), purchase("mixes", 4)));
        // Only one of the two purchases is counted: generator with state 0 counts, and mixes with
        // state 4 does not.
        assertEquals(1, helper.getPurchasesCount());
        assertTrue(helper.haveAppStorePurchased("generator"));
        assertFalse(helper.haveAppStorePurchased("mixes"));
    }
}
