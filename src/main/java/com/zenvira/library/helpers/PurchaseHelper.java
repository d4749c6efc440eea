/*
 * Declares the in-app purchase contract: initialising with a key, registering SKUs, checking store
 * availability and busy state, per-SKU info and purchase status, and purchase or restore requests.
 * Purchase results come back through onActivityResult. PURCHASES_UPDATED is a shared string
 * constant.
 */
package com.zenvira.library.helpers;

import android.app.Activity;
import android.content.Intent;

public interface PurchaseHelper {
    String PURCHASES_UPDATED = "com.zenvira.library.PURCHASES_UPDATED";

    void initIAP(String key);

    void addAppStoreProduct(String sku);
    public void onAppStorePurchasesUpdated();

    void requestAppStoreInfo();

    void requestAppStoreInfo(boolean complete);

    void restoreAppStorePurchases();

    void resetAppStorePurchase(String sku);

    boolean haveAppStorePurchased(String sku);
    boolean haveAppStoreInfo(String sku);

    boolean isAppStoreAvailable();
    boolean isAppStoreBusy();

    String getAppStoreInfoDescription(String sku);
    String getAppStoreInfoPrice(String sku);

    boolean purchaseAppStoreProduct(Activity activity, String sku);

    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
