/*
 * Runnable deferred by BillingManager.executeServiceRequest that launches a purchase flow through
 * BillingManager.startPurchaseFlow with the stored manager and activity once the billing service
 * is connected.
 */
package com.zenvira.library.billing.google;

import android.app.Activity;

import com.android.billingclient.api.SkuDetails;

public final class InitiatePurchaseRunnable implements Runnable {
    public final BillingManager manager;
    public final Activity activity;

    public InitiatePurchaseRunnable(final BillingManager manager, final SkuDetails skuDetails, final Activity activity) {
        this.manager = manager;
        this.activity = activity;
    }

    @Override
    public final void run() {
        BillingManager.startPurchaseFlow(manager, null, activity);
    }
}
