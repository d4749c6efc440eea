/*
 * Manages Google Play in-app billing through IabHelper. Products are registered with
 * addAppStoreProduct, initIAP starts billing setup, and requestAppStoreInfo queries the store for
 * those products' details and owned purchases into iapInventory. A request made before setup
 * finishes is remembered in iapRequestInfo and replayed from the setup callback. Purchase state is
 * answered from a SharedPreferences cache first and the inventory second, and inventory loads,
 * purchases and resets all end by broadcasting PURCHASES_UPDATED. The host must forward
 * onActivityResult so purchase flows can finish.
 */
package com.zenvira.library.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.p;

import com.zenvira.library.Log;
import com.zenvira.library.util.IabHelper;
import com.zenvira.library.util.IabResult;
import com.zenvira.library.util.Inventory;
import com.zenvira.library.util.Purchase;
import com.zenvira.library.util.SkuDetails;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class GooglePurchaseHelper implements PurchaseHelper {

	public static final String PURCHASES_UPDATED = "com.zenvira.library.PURCHASES_UPDATED";
	
	private static GooglePurchaseHelper _purchaseHelper = null;
	public static final String TAG = "GooglePurchaseHelper";
	
	// IAP Purchases
    private IabHelper iapHelper = null;
    private IabHelper.QueryInventoryFinishedListener iapQueryListener;
    private IabHelper.OnIabPurchaseFinishedListener iapPurchaseFinishedListener;
    /**
     * Set only by a successful query that returned at least one SKU and null until then; every
     * lookup treats null as having no info.
     */
    Inventory iapInventory;
    
    // Keep track of in-app purchases being setup
    boolean iapAvailable = false;
    /**
     * SKU ids registered by addAppStoreProduct and sent with each inventory query.
     */
    private List iapProducts = new ArrayList();
    /**
     * Set when info is requested before setup completes; the setup callback clears it and repeats
     * the request.
     */
    boolean iapRequestInfo = false;
    
    /**
     * Cached result of getDeviceID, empty until first computed.
     */
    private String myID = "";
    private String iapKey;
    private Context appContext;
    
	/**
	 * Synchronized, so concurrent first calls still create only one instance.
	 */
	public static synchronized PurchaseHelper sharedInstance(Context context) {
		if (_purchaseHelper == null) {
			_purchaseHelper = new GooglePurchaseHelper(context);
		}
		
		return _purchaseHelper;
	}
	
	public GooglePurchaseHelper(Context context) {
		this.appContext = context.getApplicationContext();
	}

	/**
	 * Hashes the string's default-charset bytes with MD5 and writes each byte as two lowercase hex
	 * digits, masking with 0xFF so negative bytes map to 0-255. For example, byte -1 gives "ff"
	 * and byte 5 gives "5", padded to "05". Returns "" if hashing fails.
	 */
	private static final String getMd5(final String s) {
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();

	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        for (int i=0; i<messageDigest.length; i++) {
	        	String h = Integer.toHexString(0xFF & messageDigest[i]);
	        	while (h.length() < 2)
	        		h = "0" + h;
	        	hexString.append(h);
	        }
	        return hexString.toString();

	    } catch (Exception e) {
	    	Log.e(TAG, "MD5 is not available for hashing");
	    }
	    
	    return "";
	}
	
	@Override
	public void addAppStoreProduct(String product) {
    	if (product == null) {
    		return;
    	}
    	
    	Log.d(TAG, "Java::addAppStoreProduct - " + product);
    	iapProducts.add(product);
	}

	@Override
	public String getAppStoreInfoDescription(String product) {
		// "" covers both a missing inventory and a product without SKU details.
		String result = "";
		if (iapInventory != null) {
			SkuDetails sku = iapInventory.getSkuDetails(product);
			if (sku != null)
				result = sku.getDescription();
		}
		
		Log.d(TAG, "Java::getAppStoreInfoDescription: " + product + " = " + result);
		return result;
	}

	@Override
	public String getAppStoreInfoPrice(String product) {
		String result = "";
		if (iapInventory != null) {
			SkuDetails sku = iapInventory.getSkuDetails(product);
			if (sku != null)
				result = sku.getPrice();
		}
		
		Log.d(TAG, "Java::getAppStoreInfoPrice: " + product + " = " + result);
		return result;
	}

	/**
	 * Builds a string from ANDROID_ID followed by board, brand, CPU ABI and other build fields,
	 * then MD5-hashes it to 32 hex characters. The result is cached in myID, so only the first
	 * call computes it. It is sent as the developer payload of purchases.
	 */
	public String getDeviceID() {
		String result = "";
		
		if (myID.length() > 0) {
			result = myID;
		}
		else { 
			result = result + Settings.Secure.getString(this.appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			String hw = "";
			hw += Build.BOARD + "-";
			hw += Build.BRAND + "-";
			hw += Build.CPU_ABI;
			hw += Build.DEVICE + "-";
			hw += Build.DISPLAY + "-";
			hw += Build.HOST + "-";
			hw += Build.ID + "-";
			hw += Build.MANUFACTURER + "-";
			hw += Build.MODEL + "-";
			hw += Build.PRODUCT + "-";
			hw += Build.TAGS + "-";
			hw += Build.TYPE + "-";
			hw += Build.USER;
		
			result = result + hw;
			result = getMd5(result);
			
			Log.d(TAG, "Java::getDeviceID hashed=" + result);
			myID = result;
			
			result = myID;
		}
		
		return result;
	}

	@Override
	public boolean haveAppStoreInfo(String product) {
		boolean result = false;
    	if (iapInventory != null)
    	{
    		// True only when the loaded inventory has details for the product;
    		// purchaseAppStoreProduct refuses to start without this.
    		result = iapInventory.getSkuDetails(product) != null;
    	}    	
    	
    	Log.d(TAG, "Java::haveAppStoreInfo: " + product + " = " + result);
		return result;
	}

	@Override
	public boolean haveAppStorePurchased(String product) {
		boolean result = false;
		
		// Same key format that resetAppStorePurchase removes.
		String keyName = "appstore." + product; 
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.appContext);
    	if (prefs != null) {
    		// A cached true is trusted without consulting the inventory; only true is ever
    		// written, so a false answer is re-evaluated on each call.
    		result = prefs.getBoolean(keyName, false);
    		if (result) {
    	    	Log.d(TAG, "Java::haveAppStorePurchased: " + product + " = true (cached)");
    		}
    		else {
    	    	if (iapInventory == null) {
    	    		result = false;
    	        	Log.d(TAG, "Java::haveAppStorePurchased: " + product + " = false (inventory unavailable)");
    	    	}
    	    	else
    	    	{
    	    		// A purchase found in the inventory is cached so later calls answer true even
    	    		// before any inventory has loaded.
    	    		result = iapInventory.hasPurchase(product);
    	    		if (result == true) {
    	    			Log.d(TAG, "Java::haveAppStorePurchased: " + product + " = true (inventory available and caching value)");

    	    			SharedPreferences.Editor editor = prefs.edit();
    	    			editor.putBoolean(keyName, true);
    	    			editor.commit();
    	    		}
    	    		else
    	    		{
    	            	Log.d(TAG, "Java::haveAppStorePurchased: " + product + " = false (not found in inventory)");
    	    		}
    	    	}
    		}
    	}
    	else {
    		result = false;
    	}
    	    	
		return result;
	}

	@Override
	public void initIAP(String key) {
		this.iapKey = key;
		// Without a key no IabHelper is created, and requestAppStoreInfo keeps deferring.
		if (iapKey == null || iapKey.length() == 0) {
			Log.e(TAG, "Java::initIAP - Failed to initialize IAP as no key was set");
			return;
		}

		// Cleared so requests made while this setup runs are deferred rather than sent to an
		// unready helper.
		iapAvailable = false;
		
		Log.d(TAG, "Java::initIAP - initializing Google IAP");

        try {
        	iapHelper = new IabHelper(this.appContext, iapKey);
        	iapHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                   if (!result.isSuccess()) {
                      Log.e(TAG, "Java::initIAP - Google IAP failed to setup billing: " + result);
                   } else {
                      Log.d(TAG, "Java::initIAP - Google IAP was setup");
                      // Set only on successful setup; after a failure it stays false and deferred
                      // requests are not replayed.
                      iapAvailable = true;
                      
                      if (iapRequestInfo) {
                    	  Log.d(TAG, "Java::initIAP - Requesting product info from a previous call made prior to setup");
                    	  iapRequestInfo = false;
                    	  GooglePurchaseHelper.this.requestAppStoreInfo();
                      }
                   }
                }
             });
          } catch (Exception e) {
              // The helper is dropped if construction or startSetup throws; onActivityResult and
              // isAppStoreBusy check for null.
              iapHelper = null;
              Log.e(TAG, "Java::Exception Google IAP " + e.getMessage());
        }
	}

	@Override
	public boolean isAppStoreAvailable() {
		Log.d(TAG, "Java::isAppStoreAvailable - " + iapAvailable);
		return iapAvailable;
	}

	@Override
	public boolean isAppStoreBusy() {
		boolean result = false;
		
		if (iapHelper != null) {
			Log.d(TAG, "Java::isAppStoreBusy - " + iapHelper.mAsyncInProgress);
			// Reads the helper's own in-progress flag; the result is false when no helper exists.
			result = iapHelper.mAsyncInProgress;
		}
		
		return result;
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// True only when the helper recognizes and handles this result; exceptions are logged
			// and reported as not handled.
			if (iapHelper != null && iapHelper.handleActivityResult(requestCode, resultCode, data)) {
				Log.d(TAG, "onActivityResult handled by iapHelper.");
				return true;
			}		
		} catch (Exception e) {
			Log.e(TAG, "IABHelper caught exception in onActivityResult: " + e.getMessage());
			return false;
		}
		return false;
	}
	
	@Override
	public void onAppStorePurchasesUpdated(){
		Intent i = new Intent(PURCHASES_UPDATED);
		// Sends an Intent with the PURCHASES_UPDATED action through p for the app context.
		p.a(this.appContext).a(i);
	}

	@Override
	public boolean purchaseAppStoreProduct(final Activity activity, final String product) {
		Log.d(TAG, "Java::purchaseAppStoreProduct: " + product);

	    // Without SKU details no flow starts and false is returned; true only means the flow was
	    // launched, and the outcome arrives in the listener.
	    if (haveAppStoreInfo(product) == false) {
	    	return false;
	    }
	    
		// One listener is built on the first purchase and reused afterwards.
		if (iapPurchaseFinishedListener == null) {
			iapPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
				public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
					if (result.isFailure()) {
                        Log.e(TAG, "IAP Error purchasing: " + result);
                    }
                    else {
                        Log.d(TAG, "IAP Purchase successful: " + purchase.getSku() + " - orderID: "
                                + purchase.getOrderId() + "- payload:" + purchase.getDeveloperPayload());
                        
                        // Adding the purchase lets haveAppStorePurchased see it, and cache it,
                        // without a new inventory query.
                        if (iapInventory != null) {
                        	iapInventory.addPurchase(purchase);
                        }
                    }
					
					// Broadcast on failure too, so receivers refresh whatever the outcome.
					onAppStorePurchasesUpdated();
				}
			};
		}
		
		// Request code 10001 identifies this flow when its result comes back through
		// onActivityResult, and the device ID goes along as developer payload.
		iapHelper.launchPurchaseFlow(activity, product, 10001, iapPurchaseFinishedListener, getDeviceID());
		
		return true;
	}

	@Override
	public void requestAppStoreInfo() {
		requestAppStoreInfo(false);
	}
	
	@Override
	public void requestAppStoreInfo(boolean forcePurchasedInfo) {
    	// Checks run in order: no products, then setup unfinished or no helper (both defer via
    	// iapRequestInfo), then an inventory already loaded, which is skipped only when
    	// forcePurchasedInfo is false.
    	if (iapProducts == null || iapProducts.size() == 0) {
    	    Log.e(TAG, "Java::requestAppStoreInfo - no products configured!");
    		return;
    	}
    	
    	if (!iapAvailable) {
    		Log.e(TAG, "Java::requestAppStoreInfo - waiting until setup completes"); 
    		iapRequestInfo = true;
    		return;
    	}

    	if (iapHelper == null) {
    		Log.e(TAG, "Java::requestAppStoreInfo - waiting until setup completes"); 
    		iapRequestInfo = true;
    		return;
    	}
    	
    	if (!forcePurchasedInfo && iapInventory != null && iapInventory.getSkuTotal() > 0) {
    		Log.e(TAG, "Java::requestAppStoreInfo - inventory already received"); 
    		return;
    	}
    	
		if (iapQueryListener == null) {
			iapQueryListener = new IabHelper.QueryInventoryFinishedListener() {
				@Override
				public void onQueryInventoryFinished(IabResult result,
						Inventory inventory) {
					if (result == null || inventory == null || result.isFailure()) {
						Log.e(TAG, "Java::requestAppStoreInfo - Google IAP failed to get inventory");
					}
					else {
                        Log.d(TAG, "Java::requestAppStoreInfo - Google IAP received inventory size: " + inventory.getSkuTotal() + " purchases: " + inventory.getPurchaseTotal());

                        // An inventory with no SKU details does not replace an earlier one.
                        if (inventory.getSkuTotal() > 0)
                        {
                        	iapInventory = inventory;
                        }
					}
					
					// Broadcast even when the query fails.
					onAppStorePurchasesUpdated();
				}
			};
		}
		
		// The true argument requests SKU details as well as purchases for the listed products.
		iapHelper.queryInventoryAsync(true, iapProducts, iapQueryListener);
    	Log.d(TAG, "Java::requestAppStoreInfo " + iapProducts.size() + " products");
	}

	@Override
	public void resetAppStorePurchase(final String product) {
    	Log.e(TAG, "WARNING: Calling resetAppStorePurchase with sku: " + product + " -- Remove this call for production.");
		
		// Does nothing unless a helper exists and the inventory holds the purchase.
		if (iapHelper != null && iapInventory != null) {
	    	if (iapInventory.hasPurchase(product)) {
	    		
	    		String keyName = "appstore." + product; 
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.appContext);
		    	// The cached flag is removed first so haveAppStorePurchased cannot answer true
		    	// from the cache after the reset.
		    	prefs.edit().remove(keyName).commit();
		    	
		    	// Consumes the purchase at the store; the callback then erases it from the local
		    	// inventory and broadcasts.
		    	iapHelper.consumeAsync(iapInventory.getPurchase(product), new IabHelper.OnConsumeFinishedListener() {
					@Override
					public void onConsumeFinished(Purchase purchase,
							IabResult result) {
						Log.e(TAG, "Purchase " + product + " successfully reset.");
						iapInventory.erasePurchase(product);
						onAppStorePurchasesUpdated();
					}
		    	});
		    	
	    	}
		}
	}

	@Override
	public void restoreAppStorePurchases() {
    	Log.d(TAG, "Java::restoreAppStorePurchases");
	    // Forces a fresh inventory query even when one is loaded, so owned purchases are re-read
	    // from the store.
	    requestAppStoreInfo(true);
	}
}
