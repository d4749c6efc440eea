/*
 * Adapts Google Play Billing to the PurchaseHelper interface as a shared singleton that holds
 * product details, owned purchases and a preference-backed ownership cache. initIAP builds a
 * BillingManager and stays busy until onBillingClientSetupFinished reports success, which marks
 * the store available and replays any product query requested earlier. requestAppStoreInfo queries
 * in-app and subscription details for ids registered with addAppStoreProduct, then queries
 * purchases. Each callback fills its list, clears the busy flag and notifies receivers and
 * listeners. Ownership checks read the cache before the live purchase list, and
 * verifyCachedPurchases drops cache flags that lack a matching purchase.
 */
package com.zenvira.library.billing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.zenvira.library.JsonHelper;
import com.zenvira.library.Log;
import com.zenvira.library.billing.google.BillingInventory;
import com.zenvira.library.billing.google.BillingManager;
import com.zenvira.library.utils.Utils;

import j$.util.DesugarTimeZone;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

/**
 * Implements a PurchaseHelper for the Google Play Billing service.
 */
public class GooglePurchaseHelper implements PurchaseHelper, BillingManager.BillingUpdatesListener {

    public static final String TAG = "GooglePurchaseHelper";

    /**
     * Created lazily by sharedInstance and never replaced, so every caller shares the lists and
     * flags below.
     */
    private static GooglePurchaseHelper _purchaseHelper = null;
    private final Context _appContext;

    /**
     * Product ids registered through addAppStoreProduct. They are the query list for both product
     * types and the whitelist that filters returned details and subscription purchases. Duplicates
     * are not rejected.
     */
    private final List<String> _skus         = new ArrayList<>();
    /**
     * Details for both in-app and subscription products share this one list, and lookups by id go
     * through BillingInventory.
     */
    private final List<ProductDetails> _inventoryAll = new ArrayList<>();
    /**
     * Rebuilt on each onPurchasesUpdated and holds only purchases in the PURCHASED state.
     */
    private final List<Purchase> _purchases = new ArrayList<>();
    /**
     * Null until initIAP succeeds, and set back to null if construction throws; most operations
     * return early while it is null.
     */
    private       BillingManager _manager;
    private boolean _available           = false;  // Indicates true if the billing client was initialized and ready
    private boolean _busy                = false;  // Indicates true while the client is setting up or processing a purchase
    private boolean _requestInventory    = false;  // Will be true if we tried to request the Google inventory, but it has not finished being setup
    private String _recentPurchase      = "";     // Holds the sku of a recent purchase until it is cleared
    private boolean _purchasesUpdated    = false;  // Indicates purchases were just updated. This will happen after a productInfo call or adding a new purchase
    /**
     * Notified in registration order after the local broadcast in onAppStorePurchasesUpdated;
     * addPurchaseListener rejects duplicates.
     */
    private final ArrayList<PurchaseUpdateListener> _listeners = new ArrayList<>();

    /**
     * Provides a singleton instance used for handling App Store requests.
     */
    public static synchronized PurchaseHelper sharedInstance(Context context) {
        // Later calls ignore their context argument; only the first caller's context is kept.
        if (_purchaseHelper == null) {
            _purchaseHelper = new GooglePurchaseHelper(context);
        }
        return _purchaseHelper;
    }

    private GooglePurchaseHelper(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }
        // Keeping the application context means the long-lived singleton does not hold on to an
        // Activity that was passed in.
        _appContext = context.getApplicationContext();
    }

    private boolean isPurchaseCached(String sku) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_appContext);
        if (prefs == null) {
            return false;
        }
        // Cache keys prefix the product id, so product gold is stored as appstore.gold with a true
        // value.
        String key = "appstore." + sku;
        return prefs.getBoolean(key, false);
    }

    private void savePurchaseInCache(String sku) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_appContext);
        if (prefs == null) {
            return;
        }
        String key = "appstore." + sku;
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after this already sees true.
        prefs.edit().putBoolean(key, true).apply();
    }

    private void removeCachedPurchase(String sku) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_appContext);
        if (prefs == null) {
            return;
        }
        String key = "appstore." + sku;
        prefs.edit().remove(key).apply();
    }

    /**
     * For each registered id that is flagged in the cache but absent from the current purchase
     * list, the flag is removed, so a purchase no longer reported by the store stops reading as
     * owned on the next non-forced check.
     */
    private void verifyCachedPurchases() {
        if (_skus == null || _inventoryAll == null) {
            return;
        }

        for (int i = 0; i < _skus.size(); i++) {
            String sku = _skus.get(i);
            if (isPurchaseCached(sku)) {
                boolean valid = BillingInventory.containsPurchase(_purchases, sku);
                if (!valid) {
                    Log.d(TAG, "Cached purchase is missing or revoked: " + sku);
                    removeCachedPurchase(sku);
                }
            }
        }
    }

    // ----------------------------------------------------------------------
    // Override Methods
    // ----------------------------------------------------------------------
    @Override
    public void addAppStoreProduct(String productId) {
        if (productId == null) {
            return;
        }
        Log.d(TAG, "Java::addAppStoreProduct - " + productId);
        // Must happen before requestAppStoreInfo, which logs an error and queries nothing while
        // this list is empty.
        _skus.add(productId);
    }

    @Override
    public void initIAP(String base64Key) {
        // A null or empty key returns before any state is touched, so an existing manager stays in
        // place.
        if (base64Key == null || base64Key.length() == 0) {
            Log.e(TAG, "Java::initIAP - Failed to initialize IAP as no key was set");
            return;
        }

        // Both flags are reset first so a repeated call starts out unavailable; availability
        // becomes true only in onBillingClientSetupFinished.
        _available = false;
        _busy = false;

        try {
            Log.d(TAG, "Java::initIAP - initializing Google IAP");
            // Busy stays true from here until onBillingClientSetupFinished clears it, whatever the
            // setup result.
            _busy = true;
            _manager = new BillingManager(_appContext, base64Key, this);
        } catch (Exception e) {
            // After a constructor failure there is no manager, so restore and reset calls return
            // early and purchases fail the availability check.
            Log.e(TAG, "Java::initIAP - Failed to initialize with exception: " + e.getMessage());
            _available = false;
            _manager = null;
            _busy = false;
        }
    }

    @Override
    public boolean isAppStoreAvailable() {
        Log.d(TAG, "Java::isAppStoreAvailable - " + _available);
        return _available;
    }

    @Override
    public boolean isAppStoreBusy() {
        // Without a manager nothing can be pending, so false is returned regardless of the flag's
        // last value.
        if (_manager == null) {
            return false;
        }
        Log.d(TAG, "Java::isAppStoreBusy - " + _busy);
        return _busy;
    }

    @Override
    public boolean isPurchasesUpdated() {
        Log.d(TAG, "Java::isAppStoreAvailable - " + _purchasesUpdated);
        return _purchasesUpdated;
    }

    @Override
    public void clearPurchasesUpdated() {
        _purchasesUpdated = false;
    }

    @Override
    public void resetAppStorePurchase(String productId) {
        Log.e(TAG, "WARNING: Calling resetAppStorePurchase with sku: " + productId + " -- Remove this call for production.");
        if (_manager == null || _purchases == null) {
            return;
        }

        // Only the purchase BillingInventory finds for this id is consumed, which lets the product
        // be bought again. onConsumeFinished later clears busy.
        Purchase purchase = BillingInventory.getPurchase(_purchases, productId);
        if (purchase != null) {
            _busy = true;
            _manager.consumeAsync(purchase.getPurchaseToken());
        }

    }

    @Override
    public void resetAllPurchases() {
        if (_manager == null || _purchases == null) {
            return;
        }

        // Each purchase starts its own asynchronous consume. The list is not changed here, so the
        // loop visits every entry, and entries remain until the next purchase query rebuilds the
        // list.
        for (int i = 0; i < _purchases.size(); i++) {
            Purchase purchase = _purchases.get(i);
            String productId = BillingInventory.getFirstProductId(purchase);
            resetAppStorePurchase(productId);
        }
    }

    @Override
    public String getAppStoreInfoDescription(String productId) {
        String desc = BillingInventory.getProductDescription(_inventoryAll, productId);
        Log.d(TAG, "Java::getAppStoreInfoDescription: " + productId + " = " + desc);
        return desc;
    }

    @Override
    public String getAppStoreInfoPrice(String productId) {
        String price = BillingInventory.getProductPrice(_inventoryAll, productId);
        Log.d(TAG, "Java::getAppStoreInfoPrice: " + productId + " = " + price);
        return price;
    }

    @Override
    public List<String> getProductSkus() {
        // Ids come from loaded details, not from the registered list, so this stays empty until a
        // detail query has succeeded.
        return BillingInventory.getAllProductIds(_inventoryAll);
    }

    @Override
    public int getPurchasesCount() {
        if (_purchases != null) {
            return _purchases.size();
        }
        return 0;
    }

    @Override
    public boolean haveAppStoreInfo(String productId) {
        boolean have = BillingInventory.containsProduct(_inventoryAll, productId);
        Log.d(TAG, "Java::haveAppStoreInfo: " + productId + " = " + have);
        return have;
    }

    @Override
    public boolean haveAppStorePurchased(String productId) {
        return haveAppStorePurchased(productId, false);
    }

    @Override
    public boolean haveAppStorePurchased(String productId, boolean force) {

        // A cached true returns without consulting the live purchase list, so ownership can be
        // reported before purchases are queried; force skips the cache entirely.
        if (!force) {
            // Attempt to read from cache
            boolean cached = isPurchaseCached(productId);
            if (cached) {
                Log.d(TAG, "Java::haveAppStorePurchased: " + productId + " = true (cached)");
                return true;
            }
        }

        // A receipt exists only when the current purchase list holds this id, so before the first
        // purchase query an uncached id reads as false.
        boolean result = getAppStoreReceipt(productId) != null;
        if (result) {
            // Only non-forced checks write the cache; a forced positive result leaves it
            // unchanged.
            if (!force) {
                Log.d(TAG, "Java::haveAppStorePurchased: " + productId + " = true (purchase available and caching value)");
                savePurchaseInCache(productId);
            } else {
                Log.d(TAG, "Java::haveAppStorePurchased: " + productId + " = true (purchase available)");
            }
        } else {
            Log.d(TAG, "Java::haveAppStorePurchased: " + productId + " = false (not found in purchases)");
        }
        return result;
    }

    @Override
    public void requestAppStoreInfo() {
        requestAppStoreInfo(false);
    }

    @Override
    public void requestAppStoreInfo(boolean force) {
        // Clearing first makes both private queries below run, since they skip whenever the shared
        // list already has entries.
        if (force) {
            _inventoryAll.clear();
        }

        String typeInApp = "inapp";
        String typeSubs  = "subs";
        // Both queries write into the same list, and each callback clears busy and notifies
        // observers on its own.
        requestAppStoreInfo(typeInApp, _inventoryAll, force);
        requestAppStoreInfo(typeSubs, _inventoryAll, force);

        // Whenever a manager exists, purchases are queried in the same pass, even when the detail
        // queries were deferred or skipped.
        restoreAppStorePurchases();
    }

    // Moves the purchase time of an auto-renewing receipt forward to the start of its current period.
    // The period length in months is taken from the number after the last '_' of the product id.
    void fix(JSONObject receipt) {
        if (receipt == null) {
            return;
        }
        try {
            final String productId = JsonHelper.getString(receipt, "productId");
            if (productId == null || productId.length() == 0) {
                return;
            }
            final long purchaseTime = JsonHelper.getLong(receipt, "purchaseTime");
            if (purchaseTime <= 0) {
                return;
            }
            // Non-renewing receipts keep their original time, so one-time purchases are never
            // altered.
            final boolean autoRenewing = JsonHelper.getBoolean(receipt, "autoRenewing");
            if (!autoRenewing) {
                return;
            }
            final int lastIndex = productId.lastIndexOf("_");
            if (lastIndex < 0) {
                return;
            }
            // The suffix after the last underscore must parse as an integer. premium_3 gives 3
            // months, while a non-numeric suffix throws and is caught below.
            final int months = Integer.parseInt(productId.substring(lastIndex+1));
            if (months == 0) {
                return;
            }
            // GMT is used so month arithmetic does not depend on the device time zone.
            final Calendar calendar = Calendar.getInstance(DesugarTimeZone.getTimeZone("GMT"));
            calendar.setTimeInMillis(purchaseTime);
            calendar.add(Calendar.MONTH, months);
            long now = System.currentTimeMillis();
            long newTime = calendar.getTimeInMillis();
            long lastTime = purchaseTime;
            // Each pass moves lastTime forward one period and newTime to the period after it,
            // stopping once now falls before newTime. With months 1, a purchase on day 10 of month
            // M and now on day 20 of month M+2, newTime starts at M+1; the passes give lastTime
            // M+1 then M+2, so day 10 of M+2 is stored.
            while (now > newTime) {
                calendar.setTimeInMillis(lastTime);
                calendar.add(Calendar.MONTH, months);
                lastTime = calendar.getTimeInMillis();
                calendar.add(Calendar.MONTH, months);
                newTime = calendar.getTimeInMillis();
            }
            // Only the parsed JSON copy is changed; the Purchase object and its original JSON
            // string keep the store's time.
            JsonHelper.putLong(receipt, "purchaseTime", lastTime);
            return;
        } catch (Exception e) {
            Log.e(TAG, "Failed to fix: " + e.getMessage());
        }
    }

    @Override
    public JSONObject getAppStoreReceipt(String productId) {
        JSONObject result = null;
        if (_purchases == null) {
            Log.d(TAG, "Java::getAppStoreReceipt: " + productId + " = false (no purchases)");
            return result;
        }
        Purchase purchase = BillingInventory.getPurchase(_purchases, productId);
        if (purchase != null) {
            try {
                // A fresh JSONObject is parsed on each call, so fix works on a copy and every call
                // starts from the store's purchase time.
                result = new JSONObject(purchase.getOriginalJson());
                fix(result);
            } catch (Exception e) {
                Log.e(TAG, "Failed to parse receipt: " + e.getMessage());
            }
        } else {
            Log.i(TAG, "No purchase record exists for sku: " + productId);
        }
        return result;
    }

    @Override
    public boolean purchaseAppStoreProduct(Activity activity, String productId) {
        // Availability turns true only after a successful setup callback, so purchases attempted
        // before that fail at once.
        if (!isAppStoreAvailable()) {
            Log.e(TAG, "Java::purchaseAppStoreProduct: " + productId + " -- Failed: App store unavailable.");
            return false;
        }

        if (activity == null) {
            Log.e(TAG, "Java::purchaseAppStoreProduct: " + productId + " -- Failed: Activity context is null.");
            return false;
        }

        boolean result = false;
        try {
            Log.d(TAG, "Java::purchaseAppStoreProduct: " + productId);
            // Details must already be loaded by requestAppStoreInfo; the flow cannot start from a
            // bare id.
            ProductDetails product = BillingInventory.getProductDetails(_inventoryAll, productId);
            if (product == null) {
                Log.e(TAG, "Java::purchaseAppStoreProduct: " + productId + " -- Failed: No SkuDetails for sku.");
                return result;
            }
            _busy = true;
            // Recorded before the flow starts. onPurchasesUpdated clears it if the next purchase
            // list does not contain this id.
            _recentPurchase = productId;
            _manager.initiatePurchaseFlow(activity, product);
            // True means only that the flow was launched; ownership must be read from later
            // purchase updates.
            result = true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to start purchase flow: " + e.getMessage());
            _busy = false;
            return false;
        }

        return result;
    }

    @Override
    public void restoreAppStorePurchases() {
        Log.d(TAG, "Java::restoreAppStorePurchases" );
        if (_manager == null) {
            Log.d(TAG, "Java::restoreAppStorePurchases - Failed: BillingManager has not been setup." );
            return;
        }
        // Busy is cleared in onPurchasesUpdated, which also marks purchases updated and notifies
        // observers.
        _busy = true;
        _manager.queryPurchases();
    }

    @Override
    public boolean isSubscriptionSupported() {
        if (!_available) return false;
        if (_manager == null) return false;

        BillingManager manager = _manager;
        if (!manager.areSubscriptionsSupported()) {
            return false;
        }

        // Needs both client support for subscriptions and at least one loaded subscription
        // product.
        return haveSubscriptions();
    }

    @Override
    public boolean havePurchasedSubscription() {
        if (!_available) return false;
        if (_manager == null) return false;
        if (_inventoryAll == null) return false;
        if (_purchases == null || _purchases.size() == 0) return false;
        for (int i = 0; i < _purchases.size(); i++) {
            Purchase purchase = _purchases.get(i);
            String productId = BillingInventory.getFirstProductId(purchase);
            if (productId == null || productId.length() == 0) continue;
            // Purchases of ids not registered through addAppStoreProduct are ignored. A purchase
            // whose details are not loaded gets type unknown and does not count.
            if (!_skus.contains(productId)) continue;
            ProductDetails product = BillingInventory.getProductDetails(_inventoryAll, productId);
            String type = product != null ? product.getProductType() : "unknown";
            if (type.equals("subs")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public JSONObject getRecentSubPurchaseAfter(Date after, int assumeZeroGrace) {
        Purchase recentPurchase = null;
        if (!havePurchasedSubscription()) return null;

        // A null date gives -1, which no purchase time is below, so every subscription purchase
        // qualifies.
        long afterTime = after != null ? after.getTime() : -1;

        // The grace period in hours widens the window backwards: a date at time T with 24 gives T
        // minus 86,400,000 ms. It is not applied when no date is given.
        if (afterTime > 0 && assumeZeroGrace > 0) {
            afterTime -= TimeUnit.HOURS.toMillis(assumeZeroGrace);
        }

        for (int i = 0; i < _purchases.size(); i++) {
            Purchase purchase = _purchases.get(i);
            String productId = BillingInventory.getFirstProductId(purchase);
            if (productId == null || productId.length() == 0) continue;
            if (!_skus.contains(productId)) continue;
            ProductDetails product = BillingInventory.getProductDetails(_inventoryAll, productId);
            String type = product != null ? product.getProductType() : "unknown";
            if (type.equals("subs")) {
                if (purchase.getPurchaseTime() >= afterTime) {
                    // Among qualifying subscription purchases the latest purchase time wins; on
                    // equal times the earlier list entry is kept.
                    if (recentPurchase == null || purchase.getPurchaseTime() > recentPurchase.getPurchaseTime()) {
                        recentPurchase = purchase;
                    }
                }
            }
        }

        final String productId = BillingInventory.getFirstProductId(recentPurchase);
        if (recentPurchase != null) {
            // The receipt is looked up again by product id, so it goes through fix and carries the
            // adjusted purchase time for auto-renewing products.
            return getAppStoreReceipt(productId);
        }

        return null;
    }

    @Override
    public JSONObject getRecentSubPurchaseAfter(Date after) {
        return getRecentSubPurchaseAfter(after, 0);
    }

    @Override
    public void registerPurchasesReceiver(BroadcastReceiver receiver) {
        if (receiver == null) {
            return;
        }

        IntentFilter filter = new IntentFilter();
        // Matches the action of the intent sent in onAppStorePurchasesUpdated; the two must agree
        // for registered receivers to fire.
        filter.addAction("com.zenvira.library.PURCHASES_UPDATED");
        LocalBroadcastManager.getInstance(_appContext).registerReceiver(receiver, filter);
    }

    @Override
    public void unregisterPurchasesReceiver(BroadcastReceiver receiver) {
        if (receiver == null) {
            return;
        }
        LocalBroadcastManager.getInstance(_appContext).unregisterReceiver(receiver);
    }

    @Override
    public void addPurchaseListener(PurchaseUpdateListener listener) {
        if (listener != null && !_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }

    @Override
    public void removePurchaseListener(PurchaseUpdateListener listener) {
        if (listener != null) {
            _listeners.remove(listener);
        }
    }

    @Override
    public boolean haveSubscriptions() {
        if (!_available) return false;
        if (_manager == null) return false;
        if (_inventoryAll == null || _inventoryAll.size() == 0) return false;
        for (int i = 0; i < _inventoryAll.size(); i++) {
            ProductDetails product = _inventoryAll.get(i);
            if (product == null) continue;
            if (product.getProductType().equals("subs")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean purchaseSubscription(Activity activity, String productId) {
        Log.d(TAG, "Java::purchaseAppStoreSubscription: " + productId);
        return purchaseAppStoreProduct(activity, productId);
    }

    /**
     * Convenience method raising the OnPurchasesUpdated broadcaster.
     * Call this when finished refreshing products and you need to notify
     * observers that they can refresh their display for accurate price information.
     */
    @Override
    public void onAppStorePurchasesUpdated() {
        // The intent carries no extras, so receivers must read state back through this helper's
        // getters.
        Intent intent = new Intent("com.zenvira.library.PURCHASES_UPDATED");
        LocalBroadcastManager.getInstance(_appContext).sendBroadcast(intent);
        for (int i = 0; i < _listeners.size(); i++) {
            _listeners.get(i).onPurchasesUpdated();
        }
    }

    /**
     * Requests details for every registered id of one product type. It defers when the client is
     * not ready and skips when the shared inventory already has entries unless forced. Otherwise
     * it marks busy and queries asynchronously.
     */
    private void requestAppStoreInfo(String skuType, List<ProductDetails> localInventory, boolean force) {

        if (_skus == null || _skus.size() == 0) {
            Log.e(TAG, "Java::requestAppStoreInfo - no products configured!");
            return;
        }

        if (localInventory == null) {
            Log.e(TAG, "Java::requestAppStoreInfo - Failed: no local inventory provided to populate.");
            return;
        }

        // The deferred request is replayed by onBillingClientSetupFinished as a non-forced
        // requestAppStoreInfo, so the force value passed now is not carried over.
        if (!_available) {
            // Will initiate the inventory request once the billing client is setup
            Log.d(TAG, "Java::requestAppStoreInfo - waiting until setup completes");
            _requestInventory = true;
            return;
        }
        if (_manager == null) {
            // Will initiate the inventory request once the billing client is setup
            Log.d(TAG, "Java::requestAppStoreInfo - waiting until setup completes");
            _requestInventory = true;
            return;
        }

        // Because both product types fill one list, any entry from either type makes a later
        // non-forced call skip both.
        if (!force && localInventory.size() > 0) {
            Log.d(TAG, "Java::requestAppStoreInfo - inventory already received");
            return;
        }

        Log.d(TAG, "Java::requestAppStoreInfo " + _skus.size() + " products for skuType: " + skuType);
        _busy = true;
        _manager.queryProductDetailsAsync(skuType, _skus, (result, inventory) -> {
            // Code 0 is the Play Billing OK response.
            if (result.getResponseCode() == 0) {
                List<ProductDetails> products = inventory.getProductDetailsList();
                Log.d(TAG, "Java::requestAppStoreInfo - Google IAP received inventory size: " + products.size() + " for skuType: " + skuType);
                if (!products.isEmpty()) {
                    for (int i = 0; i < products.size(); i++) {
                        ProductDetails details = products.get(i);
                        String sku = details.getProductId();
                        // The store may return ids outside the registered list; those are not
                        // added.
                        if (!_skus.contains(sku)) {
                            Log.d(TAG, "Java::requestAppStoreInfo - Ignoring products with sku: " + sku + " - Not found in local whitelist.");
                            continue;
                        }

                        // The contains check keeps repeated callbacks from adding the same details
                        // twice, as judged by ProductDetails equality.
                        if (!localInventory.contains(details)) {
                            Log.d(TAG, "Java::requestAppStoreInfo - Adding product with sku: " + sku);
                            localInventory.add(details);
                        }
                    }
                    // Cache pruning runs only when some details arrived.
                    verifyCachedPurchases();
                }
            } else {
                Log.e(TAG, "Java::requestAppStoreInfo - Google IAP failed to get inventory for skuType: " + skuType + " (" + result.getDebugMessage() + ")");
            }

            Log.d(TAG, "Java::requestAppStoreInfo - Finished query for type: " + skuType + " total inventory size: " + localInventory.size());
            // Reached on success and failure alike, so busy is cleared and observers are notified
            // even when nothing was added.
            _busy = false;
            onAppStorePurchasesUpdated();
        });
    }

    // ----------------------------------------------------------------------
    // BillingUpdatesListener Implementation
    // ----------------------------------------------------------------------

    @Override
    public void onBillingClientSetupFinished() {
        // Setup can report back after initIAP dropped the manager; then only busy is cleared.
        if (_manager == null) {
            _busy = false;
            return;
        }
        int code = _manager.getBillingClientResponseCode();
        // Any nonzero code leaves the helper unavailable, so detail queries stay deferred and
        // purchases fail until initIAP is called again.
        if (code != 0) {
            Log.e(TAG, "Java::initIAP - Google IAP failed to setup billing: " + code);
            _busy = false;
            _available = false;
            return;
        }

        Log.d(TAG, "Java::initIAP - Google IAP was setup");
        _available = true;
        _busy = false;

        if (_requestInventory) {
            Log.d(TAG, "Java::initIAP - Requesting product info from a previous call made prior to setup");
            _requestInventory = false;
            // Replays the deferred request as a non-forced call, which also queries purchases.
            requestAppStoreInfo();
        }
    }

    /**
     * Arrives in response to calling BillingManager.consumeAsync()
     */
    @Override
    public void onConsumeFinished(String token, int result) {
        if (result == 0) {
            Log.i(TAG, "Purchase " + token + " successfully reset.");
        } else {
            Log.e(TAG, "Purchase " + token + " was not reset. (result = " + result + ")");
        }
        // Busy is cleared whether or not the consume succeeded, and the purchase list is not
        // changed here.
        _busy = false;
        // Reload everything so we update the list of available stuff
        onAppStorePurchasesUpdated();
    }

    /**
     * Arrives when the purchases are updated, e.g. after calling BillingManager.queryPurchases()
     * @param purchases Will be NULL if there are no purchases
     */
    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {

        // The list is rebuilt from scratch, so a purchase missing from this update no longer
        // counts as owned, and entries in any state other than PURCHASED are dropped.
        _purchases.clear();
        if (purchases != null && purchases.size() > 0) {
            for (int i = 0; i < purchases.size(); i++) {
                Purchase purchase = purchases.get(i);
                int result = purchase.getPurchaseState();
                if (result == Purchase.PurchaseState.PURCHASED) {
                    _purchases.add(purchase);
                } else {
                    Log.d(TAG, "Ignoring purchase with state: " + result);
                }
            }
            Log.d(TAG, "Purchases updated. " + _purchases.size() + " purchases found.");
        } else {
            Log.d(TAG, "Purchases updated. No purchases found.");
        }

        if (_recentPurchase != null && _recentPurchase.length() > 0) {
            // A recent purchase id stays only while the update includes a matching completed
            // purchase; otherwise getRecentPurchase returns an empty string.
            if (!BillingInventory.containsPurchase(_purchases, _recentPurchase)) {
                clearRecentPurchase();
            }
        }

        BillingManager manager = _manager;
        if (manager != null) {
            for (Purchase purchase : _purchases) {
                // On every update, each completed purchase not yet acknowledged is acknowledged,
                // and the result is not awaited here.
                if (!purchase.isAcknowledged()) {
                    Log.d(TAG, "Acknowledging purchase with skus: " + purchase.getProducts());
                    manager.acknowledgePurchase(purchase);
                }
            }
        }

        // Pruning after the rebuild drops cache flags for ids that are no longer in the list.
        verifyCachedPurchases();
        _busy = false;
        // Stays true until clearPurchasesUpdated, so a polling caller can detect that an update
        // happened.
        _purchasesUpdated = true;
        onAppStorePurchasesUpdated();
    }

    @Override
    public void clearRecentPurchase() {
        _recentPurchase = "";
    }

    @Override
    public String getRecentPurchase() {
        return _recentPurchase;
    }

    @Override
    public boolean openSubManager(Context context, String productId) {
        if (context == null) return false;
        boolean result = false;
        try {
            StringBuilder builder = new StringBuilder("https://play.google.com/store/account/subscriptions");
            String packageName = context.getPackageName();
            if (packageName != null && packageName.length() > 0) {
                builder.append(String.format(Locale.US, "?package=%s", packageName));
                // The product id is added only when a package name is present; for package p and
                // id x the query becomes ?package=p&sku=x.
                if (productId != null && productId.length() > 0) {
                    builder.append(String.format(Locale.US, "&sku=%s", productId));
                }
            }
            Utils.openURL(context, builder.toString());
            result = true;
        } catch (Exception e) {
            // Any exception while building or opening the link is caught and reported as false.
            Log.e(TAG, "Failed to open subscription management view: " + e.getMessage());
        }
        return result;
    }
}
