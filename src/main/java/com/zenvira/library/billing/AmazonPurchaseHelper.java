/*
 * Connects the Amazon Appstore in-app purchasing SDK to the PurchaseHelper interface. initIAP
 * registers this object as the SDK listener and asks for user data and purchase updates. The SDK
 * answers through the on...Response callbacks, which clear the busy flag, fill amazonInventory
 * with product details and amazonPurchases with receipts keyed by SKU, and send a local
 * PURCHASES_UPDATED broadcast after purchase events. The query methods read those two maps. Owned
 * SKUs can also be remembered in default shared preferences. A product-info request made before
 * user data arrives is held in a flag and sent once the user data callback succeeds.
 */
package com.zenvira.library.billing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.zenvira.library.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

public class AmazonPurchaseHelper implements PurchaseHelper, PurchasingListener {
    public static final String TAG = "AmazonPurchaseHelper";


    /**
     * Stays null until a successful product data response, and each later success replaces it
     * whole; null means no store info yet, so the getters return empty text, an empty list or
     * false.
     */
    private Map<String, Product> amazonInventory = null;
    /**
     * Receipts keyed by SKU, so a later receipt for the same SKU replaces the earlier one; the
     * code here only adds or replaces entries.
     */
    private Map<String, Receipt> amazonPurchases = new HashMap<>();
    /**
     * One flag, not a counter: it is set before each SDK request and cleared by whichever callback
     * arrives first, so overlapping requests can report not busy while another reply is still
     * pending.
     */
    private boolean amazonStoreBusy = false;

    /**
     * Records a product-info request made while iapAvailable was false, so onUserDataResponse can
     * send it later.
     */
    private boolean iapRequestInfo = false;
    /**
     * Reset by initIAP and set true only by a successful user data response.
     */
    private boolean iapAvailable = false;
    /**
     * Only its emptiness is checked, in initIAP.
     */
    private String iapKey = "";
    /**
     * SKUs to query, in the order added; duplicates are kept here and collapsed into a set when
     * the request is sent.
     */
    private List<String> iapProducts = new ArrayList<String>();
    private String currentUserID = "";

    private Context appContext;

    public AmazonPurchaseHelper(Context context) {
        if (context == null)
            throw new IllegalArgumentException("Context must not be null.");

        // Keeps the application context, not the caller's, because preferences, SDK registration
        // and local broadcasts all run through it.
        appContext = context.getApplicationContext();
    }

    /**
     * The flag persists across restarts; for example SKU "gold" is stored under key
     * "appstore.gold", and a missing key reads as false.
     */
    private boolean isPurchaseCached(String sku) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        if (pref == null)
            return false;

        String orderId = "appstore." + sku;
        boolean hasPackage = pref.getBoolean(orderId, false);

        return hasPackage;
    }

    private void removeCachedPurchase(String sku) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        if (pref == null)
            return;

        String orderId = "appstore." + sku;
        // apply() changes the in-memory preferences at once and writes to disk in the background.
        pref.edit().remove(orderId).apply();
    }

    private void savePurchaseInCache(String sku) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        if (pref == null)
            return;

        String orderId = "appstore." + sku;
        // Written only by haveAppStorePurchased when it is called without recheck.
        pref.edit().putBoolean(orderId, true).apply();
    }

    @Override
    public void addAppStoreProduct(String id) {
        Log.d(TAG, "Java::addAppStoreProduct - " + id);
        // No duplicate check and no store request here; the list is only sent by
        // requestAppStoreInfo.
        iapProducts.add(id);
    }

    @Override
    public void addPurchaseListener(PurchaseUpdateListener listener) {
        if (listener == null)
            return;

        // Skipping duplicates means each listener gets exactly one call per
        // registerPurchasesReceiver.
        if (!_listeners.contains(listener))
            _listeners.add(listener);
    }

    @Override
    public void clearPurchasesUpdated() {

    }

    @Override
    public void clearRecentPurchase() {
        _recentPurchase = "";
    }

    @Override
    public String getAppStoreInfoDescription(String productId) {
        String desc = "";

        if (amazonInventory != null) {
            Product item = amazonInventory.get(productId);
            if (item != null) {
                desc = item.getDescription();
            }
        }

        Log.d(TAG, "Java::getAppStoreInfoDescription: " + productId + " = " + desc);

        return desc;
    }

    @Override
    public String getAppStoreInfoPrice(String productId) {
        String price = "";

        if (amazonInventory != null) {
            Product item = amazonInventory.get(productId);
            if (item != null) {
                // Appending to an empty string gives the price in its text form.
                price += item.getPrice();
            }
        }

        Log.d(TAG, "Java::getAppStoreInfoPrice: " + productId + " = " + price);

        return price;
    }

    @Override
    public JSONObject getAppStoreReceipt(String productId) {
        if (amazonPurchases == null)
            return null;

        Receipt r = amazonPurchases.get(productId);

        if (r == null)
            return null;

        return r.toJSON();
    }

    @Override
    public List<String> getProductSkus() {
        List<String> res = new ArrayList<>();

        if (amazonInventory == null)
            return res;

        // Only SKUs the last successful product response returned, which can be fewer than those
        // added with addAppStoreProduct.
        res.addAll(amazonInventory.keySet());

        return res;
    }

    @Override
    public int getPurchasesCount() {
        if (amazonPurchases != null) {
            // Counts every stored receipt, canceled ones included, unlike hasPurchase.
            return amazonPurchases.size();
        }
        return 0;
    }

    @Override
    public JSONObject getRecentSubPurchaseAfter(Date afterDate, int limit) {
        return null;
    }

    @Override
    public JSONObject getRecentSubPurchaseAfter(Date afterDate) {
        return null;
    }

    @Override
    public String getRecentPurchase() {
        return _recentPurchase;
    }

    private String _recentPurchase = "";

    /**
     * A SKU counts as owned only if a receipt exists and is not canceled; a canceled receipt can
     * be stored by onPurchaseResponse.
     */
    public boolean hasPurchase(String sku) {
        if (amazonPurchases != null) {
            Receipt r = amazonPurchases.get(sku);
            if (r != null) {
                return !r.isCanceled();
            }
        }
        return false;
    }

    @Override
    public boolean haveAppStoreInfo(String productId) {
        boolean produtCached = false;

        if (amazonInventory != null) {
            Product item = amazonInventory.get(productId);
            if (item != null) {
                produtCached = true;
            }
        }

        Log.d(TAG, "Java::haveAppStoreInfo: " + productId + " = " + produtCached);

        return produtCached;
    }

    @Override
    public boolean haveAppStorePurchased(String productId, boolean recheck) {

        // Without recheck, a cached true answers at once, even when no receipt for the SKU is
        // currently held; recheck skips the cache and never writes it.
        if (!recheck && isPurchaseCached(productId)) {
            Log.d(TAG, "Java::haveAppStorePurchased: " + productId + " = true (cached)");
            return true;
        }

        if (amazonInventory == null && amazonPurchases == null) {
            Log.d(TAG, "Java::haveAppStorePurchased: " + productId + " = false (inventory unavailable)");
            return false;
        }

        boolean hasPurchase = hasPurchase(productId);

        if (hasPurchase) {
            if (recheck) {
                Log.d(TAG, "Java::haveAppStorePurchased: " + productId + " = true (inventory available)");
            } else {
                Log.d(TAG, "Java::haveAppStorePurchased: " + productId + " = true (inventory available and caching value)");
                // Caching only on the non-recheck path, so later non-recheck calls return true
                // even before the store replies after a restart.
                savePurchaseInCache(productId);
            }

        } else {
            Log.d(TAG, "Java::haveAppStorePurchased: " + productId + " = false (not found in inventory)");
        }

        return hasPurchase;
    }

    @Override
    public boolean haveAppStorePurchased(String productId) {
        return haveAppStorePurchased(productId, false);
    }

    @Override
    public boolean havePurchasedSubscription() {
        if (amazonPurchases == null)
            return false;

        Iterator<String> it = amazonPurchases.keySet().iterator();
        // Stops at the first receipt of type SUBSCRIPTION; the canceled state is not checked here.
        while (it != null && it.hasNext()) {
            String key = it.next();
            Receipt val = amazonPurchases.get(key);
            if (val != null) {
                if (val.getProductType() != null && val.getProductType() == ProductType.SUBSCRIPTION) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean haveSubscriptions() {
        if (amazonInventory == null)
            return false;

        // Same scan as havePurchasedSubscription, but over products offered rather than receipts
        // held.
        Iterator<String> it = amazonInventory.keySet().iterator();
        while (it != null && it.hasNext()) {
            String key = it.next();
            Product val = amazonInventory.get(key);
            if (val != null) {
                if (val.getProductType() != null && val.getProductType() == ProductType.SUBSCRIPTION) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void initIAP(String machineId) {
        iapKey = machineId;
        Log.d(TAG, "Java::initIAP - initIAP (enabled)");

        iapAvailable = false;

        if (iapKey == null || iapKey.length() == 0) {
            Log.e(TAG, "Java::initIAP - Failed to initialize IAP as no key was set");
            return;
        }
        Log.d(TAG, "Java::initIAP - Registering Amazon Purchasing Observer");

        // The listener is registered before any request so replies have a receiver. The user data
        // reply sets iapAvailable, and a successful one asks for purchase updates again; true asks
        // for the full purchase history, not only changes.
        amazonStoreBusy = true;
        PurchasingService.registerListener(appContext, this);
        PurchasingService.getUserData();
        PurchasingService.getPurchaseUpdates(true);
    }

    @Override
    public boolean isAppStoreAvailable() {
        Log.d(TAG, "Java::isAppStoreAvailable - " + iapAvailable);
        return iapAvailable;
    }

    @Override
    public boolean isAppStoreBusy() {
        Log.d(TAG, "Java::isAppStoreBusy - " + amazonStoreBusy);
        return amazonStoreBusy;
    }

    @Override
    public boolean isPurchasesUpdated() {
        return false;
    }

    @Override
    public boolean isSubscriptionSupported() {
        // Needs both a successful user data reply and received product data containing a
        // subscription product.
        if (!iapAvailable) {
            return false;
        }

        if (amazonInventory == null)
            return false;

        return haveSubscriptions();
    }

    public static final String PURCHASES_UPDATED = "com.zenvira.library.PURCHASES_UPDATED";

    @Override
    public void onAppStorePurchasesUpdated() {
        Log.d(TAG, "java::onAppStorePurchasesUpdated");

        // Sent through LocalBroadcastManager, so only receivers in this process registered with
        // registerPurchasesReceiver get it.
        Intent intent = new Intent(PURCHASES_UPDATED);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response)
    {
        // Cleared on every status, failures included.
        amazonStoreBusy = false;

        ProductDataResponse.RequestStatus status = response.getRequestStatus();
        switch(status) {

            case SUCCESSFUL:
                Log.d(TAG, "java::onItemDataResponse - SUCCESSFUL");
                // Replaces any earlier product data; the loop after it only logs each product.
                amazonInventory = response.getProductData();

                Set<String> it = amazonInventory.keySet();
                Iterator<String> itIt = it.iterator();


                while (itIt.hasNext()) {
                    String key = itIt.next();
                    Product value = amazonInventory.get(key);
                    if (value == null) {
                        continue;
                    }

                    String log = String.format("Java::onItemDataResponse - Item: %s\n Type: %s\n SKU: %s\nPrice: %s\n Description: %s\n",
                            value.getTitle(),
                            value.getProductType(), value.getSku(), value.getPrice().toString(), value.getDescription());

                    Log.v(TAG, log);
                }
                break;
            case FAILED:
                Log.d(TAG, "java::onItemDataResponse - FAILED");
                // On failure the inventory stays as it was; only the unavailable SKUs are logged.
                Iterator<String> unavailable = response.getUnavailableSkus().iterator();
                while (unavailable != null && unavailable.hasNext()) {
                    String val = unavailable.next();
                    Log.v(TAG, "Java::onItemDataResponse - Unavailable SKU:" + val);
                }
                break;
            case NOT_SUPPORTED:
                Log.d(TAG, "java::onItemDataResponse - NOT_SUPPORTED");
                break;
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        amazonStoreBusy = false;
        Log.d(TAG, "Java::onPurchaseResponse - " + response);

        PurchaseResponse.RequestStatus status = response.getRequestStatus();


        if (status == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            // Purchase succeeded and we need to entitle the user with the purchases.

            Receipt r = response.getReceipt();
            String sku = r.getSku();
            String receiptId = r.getReceiptId();

            // The receipt is stored before fulfillment is reported, so hasPurchase sees it when
            // the broadcast below goes out.
            amazonPurchases.put(sku, r);

            Log.d(TAG, "Java:onPurchaseResponse - purchase completed for sku: " + sku);

            // Reports the receipt as delivered to the store; only the SUCCESSFUL branch does this.
            PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);

        } else if (status == PurchaseResponse.RequestStatus.ALREADY_PURCHASED) {
            // The user already owns this item; keep the returned receipt

            Receipt r = response.getReceipt();
            String sku = r.getSku();

            // The receipt returned for an already owned item is kept, but no fulfillment is
            // reported for it.
            amazonPurchases.put(sku, r);

            Log.d(TAG, "Java:onPurchaseResponse - already entitled for sku: " + sku);
        } else {
            // This would be an error case - invalid sku
            Log.d(TAG, "Java:onPurchaseResponse - purchase failed or invalid sku.");
        }

        // Broadcast on every status, including failures, so receivers must check ownership
        // themselves.
        onAppStorePurchasesUpdated();
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        amazonStoreBusy = false;

        PurchaseUpdatesResponse.RequestStatus st = response.getRequestStatus();
        switch(st) {

            case SUCCESSFUL:
                Log.d(TAG, "Java::onPurchaseResponse - SUCCESSFUL");

                List<Receipt> purchases = response.getReceipts();
                for (Receipt purchase : purchases) {
                    // A canceled receipt is skipped, but an earlier receipt for the same SKU stays
                    // in the map.
                    if (purchase.isCanceled()) {
                        Log.d(TAG, "Ignoring cancelled receipt: " + purchase.getSku());
                        continue;
                    }

                    ProductType type = purchase.getProductType();
                    // Only ENTITLED and SUBSCRIPTION receipts are stored; receipts of any other
                    // type are ignored.
                    if (type == ProductType.ENTITLED) {
                        // Entitle the user to the content identified by the getSku() of the receipt
                        Log.d(TAG, "Java::onPurchaseUpdateResponse - purchase restored for sku: " + purchase.getSku());

                        amazonPurchases.put(purchase.getSku(), purchase);

                    } else if (type == ProductType.SUBSCRIPTION) {
                        // handle subscription
                        Log.d(TAG, "Java::onPurchaseUpdateResponse - subscription restored for sku: " + purchase.getSku());

                        amazonPurchases.put(purchase.getSku(), purchase);

                    }
                }
                break;
            // On failure the receipts already held are kept.
            case FAILED:
                Log.d(TAG, "Java::onPurchaseResponse - FAILED");
                break;
            case NOT_SUPPORTED:
                Log.d(TAG, "Java::onPurchaseResponse - NOT SUPPORTED");
                break;
        }

        // Broadcast after every purchase-updates reply, whatever its status.
        onAppStorePurchasesUpdated();
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        amazonStoreBusy = false;

        UserDataResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                // Set before requestAppStoreInfo runs below, so that call sends the request
                // instead of deferring it again.
                iapAvailable = true;

                currentUserID = response.getUserData().getUserId();
                Log.d(TAG, "Java::onGetUserIdResponse - Got user id: " + currentUserID);

                // Busy again because purchase updates are requested once more; after initIAP this
                // is the second such request.
                amazonStoreBusy = true;
                PurchasingService.getPurchaseUpdates(true);

                if (iapAvailable && iapRequestInfo) {
                    Log.d(TAG, "Java::initIAP - Requesting product info from a previous call made prior to setup");
                    // Cleared before the call so the deferred request runs only once.
                    iapRequestInfo = false;
                    requestAppStoreInfo();
                }

                break;

            // On failure iapAvailable stays false, so requestAppStoreInfo keeps deferring until a
            // later initIAP succeeds.
            default:
                Log.d(TAG, "Java::onGetUserIdResponse - Failed to get user id.");
                break;
        }
    }

    @Override
    public boolean openSubManager(final Context activity, String sku) {
        if (activity == null)
            return false;

        try {
            // Opens the Amazon subscriptions library by URI; if nothing handles it, the exception
            // is logged and the method returns false as on success.
            Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/library/subscriptions"));
            activity.startActivity(browse);
        } catch (Exception e) {
            Log.e(TAG, "Failed to open sub manager uri: " + e.getMessage());
        }

        return false;
    }

    @Override
    public boolean purchaseAppStoreProduct(Activity activity, String productId) {
        Log.d(TAG, "Java::purchaseAppStoreProduct - Initiated amazon purchase request with sku: " + productId);
        // The purchase result arrives later in onPurchaseResponse, so true only means the request
        // was sent.
        amazonStoreBusy = true;

        PurchasingService.purchase(productId);

        return true;
    }

    @Override
    public boolean purchaseSubscription(Activity activity, String sku) {
        Log.d(TAG, "Java::purchaseAppStoreProduct - Initiated amazon purchase request with sku: " + sku);
        amazonStoreBusy = true;

        // Same SDK call as purchaseAppStoreProduct; it takes only the SKU.
        PurchasingService.purchase(sku);

        return true;
    }

    @Override
    public void registerPurchasesReceiver(BroadcastReceiver receiver) {
        if (receiver == null) {
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(PURCHASES_UPDATED);
        // After registration the receiver gets each PURCHASES_UPDATED broadcast sent by
        // onAppStorePurchasesUpdated.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(receiver, filter);

        // Every listener is called each time a receiver registers, whether or not purchases
        // changed.
        for (int i = 0; i < _listeners.size(); i++) {
            _listeners.get(i).onPurchasesUpdated();
        }

    }

    @Override
    public void removePurchaseListener(PurchaseUpdateListener listener) {
        if (listener == null) {
            return;
        }

        // Removing a listener that was never added changes nothing.
        _listeners.remove(listener);
    }

    private ArrayList<PurchaseUpdateListener> _listeners = new ArrayList<PurchaseUpdateListener>();

    @Override
    public void requestAppStoreInfo() {
        // Not forced, so nothing is sent once non-empty product data has arrived.
        requestAppStoreInfo(false);
    }

    @Override
    public void resetAllPurchases() {
        // not available.
    }

    @Override
    public void resetAppStorePurchase(String itemId) {
        // not available.
    }

    @Override
    public void restoreAppStorePurchases() {
        Log.d(TAG, "Java::restoreAppStorePurchases");
        amazonStoreBusy = true;
        // Full history again; the reply goes to onPurchaseUpdatesResponse, which replaces receipts
        // and broadcasts.
        PurchasingService.getPurchaseUpdates(true);
    }

    @Override
    public void unregisterPurchasesReceiver(BroadcastReceiver receiver) {
        if (receiver == null) {
            return;
        }

        // Removes the receipt's registration for all actions it was registered with.
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(receiver);
    }

    @Override
    public void requestAppStoreInfo(boolean force) {
        // With no products configured, nothing is sent and no deferral flag is set, so the request
        // is simply dropped.
        if (iapProducts == null || iapProducts.size() == 0) {
            Log.e(TAG, "Java::requestAppStoreInfo - no products configured!");
            return;
        }

        if (!iapAvailable) {
            Log.e(TAG, "Java::requestAppStoreInfo - waiting until setup completes");
            // Deferred rather than dropped; onUserDataResponse sends it after a successful user
            // data reply.
            iapRequestInfo = true;
            return;
        }

        // Skipped unless forced: with 3 products already held and force false it returns; an empty
        // map still lets the request go out.
        if (force == false && amazonInventory != null && amazonInventory.size() > 0) {
            Log.e(TAG, "Java::requestAppStoreInfo - inventory already received");
            return;
        }

        Log.d(TAG, "Java::requestAppStoreInfo - Validating skus with amazon: " + iapProducts.toString());
        amazonStoreBusy = true;

        // The set removes duplicates: for example ["a", "a", "b"] sends {"a", "b"}, while the log
        // below still reports 3 products.
        Set<String> set = new HashSet<String>(iapProducts);
        PurchasingService.getProductData(set);

        Log.d(TAG, "Java::requestAppStoreInfo " + iapProducts.size() + " products");
    }
}
