/*
 * Declares what a store billing backend offers the app. It covers setting up with a key and
 * registering product ids, then fetching and restoring store data. For each product id it can
 * answer purchase state, price, description and a JSON receipt. It also starts purchases and
 * subscriptions from an Activity and resets purchases. Changes are reported in two separate ways:
 * through a BroadcastReceiver registered here, and through PurchaseUpdateListener callbacks.
 */
package com.zenvira.library.billing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;

import org.json.JSONObject;

import java.util.Date;
import java.util.List;

/**
 * Contract of the store purchase helpers (GooglePurchaseHelper, AmazonPurchaseHelper). Products,
 * receipts and resets are keyed by the product id; listeners hear when the purchases change.
 */
public interface PurchaseHelper {

    void initIAP(String key);

    void addAppStoreProduct(String productId);

    void onAppStorePurchasesUpdated();

    boolean isPurchasesUpdated();

    void clearPurchasesUpdated();

    void requestAppStoreInfo();

    void requestAppStoreInfo(boolean force);

    void restoreAppStorePurchases();

    void resetAppStorePurchase(String productId);

    void resetAllPurchases();

    boolean haveAppStorePurchased(String productId);

    boolean haveAppStorePurchased(String productId, boolean force);

    boolean haveAppStoreInfo(String productId);

    boolean isAppStoreAvailable();

    boolean isAppStoreBusy();

    String getAppStoreInfoDescription(String productId);

    String getAppStoreInfoPrice(String productId);

    JSONObject getAppStoreReceipt(String productId);

    List<String> getProductSkus();

    int getPurchasesCount();

    boolean purchaseAppStoreProduct(Activity activity, String productId);

    boolean isSubscriptionSupported();

    boolean haveSubscriptions();

    boolean havePurchasedSubscription();

    boolean purchaseSubscription(Activity activity, String productId);

    boolean openSubManager(Context context, String productId);

    JSONObject getRecentSubPurchaseAfter(Date after, int assumeZeroGrace);

    JSONObject getRecentSubPurchaseAfter(Date after);

    String getRecentPurchase();

    void clearRecentPurchase();

    void registerPurchasesReceiver(BroadcastReceiver receiver);

    void unregisterPurchasesReceiver(BroadcastReceiver receiver);

    void addPurchaseListener(PurchaseUpdateListener listener);

    void removePurchaseListener(PurchaseUpdateListener listener);

    /**
     * Registered through addPurchaseListener and removed through removePurchaseListener.
     * onPurchasesUpdated carries no data, so a listener reads the new state back through the query
     * methods.
     */
    interface PurchaseUpdateListener {
        void onPurchasesUpdated();
    }
}
