/*
 * Wraps a Play Billing client for one app. It connects on construction, queries owned in-app and
 * subscription purchases, checks each purchase's signature against the app's public key and passes
 * the verified ones to a BillingUpdatesListener. Each request that needs the service is wrapped in
 * a Runnable and routed through executeServiceRequest. That method runs the request at once when
 * connected; otherwise it starts a connection and runs the request from the setup callback.
 * Purchases from user flows and from explicit queries both end up in onPurchasesUpdated, which
 * rebuilds the shared mPurchases list each time.
 */
package com.zenvira.library.billing.google;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.SkuDetails;
import com.zenvira.library.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";
    private static final String BASE_64_ENCODED_PUBLIC_KEY_DEFAULT = "DEVELOPER_ERROR_APP_KEY_MISSING";
    /**
     * Holds only the verified purchases from the latest update. It is cleared and refilled on each
     * onPurchasesUpdated call and handed to the listener as this same list object.
     */
    private final List<Purchase> mPurchases = new ArrayList<>();
    private final BillingUpdatesListener mBillingUpdatesListener;
    private BillingClient mBillingClient;
    /**
     * Set true only by a setup callback with an OK response, and false when the service
     * disconnects. executeServiceRequest reads it to decide whether to connect first.
     */
    private boolean mIsServiceConnected;
    /**
     * -1 until the first setup callback. After that it holds the last setup response code, and a
     * disconnect resets it to -1.
     */
    private int mBillingClientResponseCode = -1;
    /**
     * Created lazily by consumeAsync. Tokens are added and never removed, so a token seen before
     * is skipped for the lifetime of this manager.
     */
    private Set<String> mTokensToBeConsumed;
    /**
     * Falls back to the DEVELOPER_ERROR marker when no key is given, which makes
     * verifyValidSignature throw on the first purchase it checks.
     */
    private String mAppKey = BASE_64_ENCODED_PUBLIC_KEY_DEFAULT;

    /**
     * Builds the client with this object as purchase listener, with pending one-time purchases and
     * automatic reconnection enabled, and then connects. Only after an OK setup does it notify the
     * listener and query existing purchases, and the constructor returns before any of that
     * happens.
     */
    public BillingManager(final Context context, String appKey, final BillingUpdatesListener updatesListener) {
        Log.d(TAG, "Creating Billing client.");
        mAppKey = appKey;
        if (mAppKey == null || mAppKey.length() == 0) {
            mAppKey = BASE_64_ENCODED_PUBLIC_KEY_DEFAULT;
        }
        PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder().enableOneTimeProducts().build();
        mBillingUpdatesListener = updatesListener;
        mBillingClient = BillingClient.newBuilder(context).setListener(this)
                .enablePendingPurchases(pendingPurchasesParams).enableAutoServiceReconnection().build();

        Log.d(TAG, "Starting setup.");

        // Start setup. This is asynchronous and the specified listener will be called
        // once setup completes.
        // It also starts to report all the new purchases through onPurchasesUpdated() callback.
        startServiceConnection(() -> {
            // Notifying the listener that billing client is ready
            updatesListener.onBillingClientSetupFinished();
            // IAB is fully set up. Now, let's get an inventory of stuff we own.
            Log.d(TAG, "Setup successful. Querying inventory.");
            queryPurchases();
        });
    }

    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    @Override
    public void onPurchasesUpdated(BillingResult resultCode, List<Purchase> purchases) {
        // Cleared before the response code is checked, so a cancelled or failed update leaves the
        // list empty even though the listener is not told.
        mPurchases.clear();

        // Only the OK branch notifies the listener, and only with the verified subset; for
        // example, three purchases of which one fails verification yield a list of two.
        if (resultCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
            mBillingUpdatesListener.onPurchasesUpdated(mPurchases);
        } else if (resultCode.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else {
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + resultCode.getResponseCode());
        }
    }

    /**
     * Requests are not queued. Two requests made while disconnected each start their own
     * connection attempt, and a setup that is not OK drops the runnable without any callback.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable);
        }
    }

    /**
     * Start a purchase flow
     */
    public void initiatePurchaseFlow(final Activity activity, final ProductDetails skuDetails) {
        // Built as a Runnable so executeServiceRequest can defer it until the service connects.
        // The offer token comes from BillingInventory and is "" when no offer is found.
        final Runnable purchaseFlowRequest = () -> {
            Log.d(TAG, "Launching in-app purchase flow. ");
            String offerToken = BillingInventory.getProductOfferToken(skuDetails);
            final BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(skuDetails).setOfferToken(offerToken).build();
            List<BillingFlowParams.ProductDetailsParams> paramsList = new ArrayList<>(1);
            paramsList.add(productDetailsParams);
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(paramsList).build();
            mBillingClient.launchBillingFlow(activity, billingFlowParams);
        };

        executeServiceRequest(purchaseFlowRequest);
    }

    /**
     * Path for SkuDetails products. The work is done by InitiatePurchaseRunnable, which calls
     * startPurchaseFlow.
     */
    public void initiatePurchaseFlow(final Activity activity, final SkuDetails skuDetails) {
        executeServiceRequest(new InitiatePurchaseRunnable(this, skuDetails, activity));
    }

    /**
     * Static, taking the manager explicitly so InitiatePurchaseRunnable can launch the flow
     * through the manager's private client with params built by setSkuDetails.
     */
    public static void startPurchaseFlow(BillingManager manager, final SkuDetails skuDetails, final Activity activity) {
        Log.d(TAG, "Launching in-app purchase flow. ");
        BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails);
        BillingFlowParams.Builder builder = billingFlowParamsBuilder;
        manager.mBillingClient.launchBillingFlow(activity, builder.build());
    }

    /**
     * A purchase that fails verification is dropped with only a log line, so it never reaches
     * mPurchases or the listener.
     */
    private void handlePurchase(Purchase purchase) {
        if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            Log.i(TAG, "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
            return;
        }

        Log.d(TAG, "Got a verified purchase: " + purchase);

        mPurchases.add(purchase);
    }

    /**
     * A missing key throws instead of returning false, so the error surfaces from
     * onPurchasesUpdated. An IOException from Security.verifyPurchase counts as an invalid
     * signature.
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        // The app key must be configured before purchases can be verified
        if (mAppKey.contains("DEVELOPER_ERROR")) {
            throw new RuntimeException("Please update your app's public key at: BASE_64_ENCODED_PUBLIC_KEY");
        }
        try {
            return Security.verifyPurchase(mAppKey, signedData, signature);
        } catch (IOException e) {
            Log.e(TAG, "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    /**
     * Handle a result from querying of purchases and report an updated list to the listener
     */
    private void onQueryPurchasesFinished(List<Purchase> purchases) {
        // Update the UI and purchases inventory with new list of purchases
        Log.d(TAG, "Query inventory update finished.");
        // Wraps the gathered list in a BillingResult so it takes the same verification and
        // listener path as live purchase updates.
        onPurchasesUpdated(BillingResult.newBuilder().setDebugMessage("queryPurchaseFinished - OK").setResponseCode(0).build(), purchases);
    }

    /**
     * Start a connection with Google Play Store
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        // Each call registers a new state listener. executeOnSuccess may be null and runs only
        // after an OK setup; a failed setup is visible only through getBillingClientResponseCode.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                mIsServiceConnected = false;
                mBillingClientResponseCode = -1;
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                mBillingClientResponseCode = billingResult.getResponseCode();
                Log.d(TAG, "Setup finished. Response code: " + mBillingClientResponseCode);

                if (mBillingClientResponseCode == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }
        });
    }

    /**
     * Builds one product entry per id, all with the same productType, and forwards the library's
     * response unchanged. A null listener simply discards the response.
     */
    public void queryProductDetailsAsync(final String productType, List<String> ids, final ProductDetailsResponseListener listener) {
        final Runnable queryProductDetailsRequest = () -> {
            List<QueryProductDetailsParams.Product> products = new ArrayList<>(ids.size());
            for (String id : ids) {
                QueryProductDetailsParams.Product.Builder builder = QueryProductDetailsParams.Product.newBuilder();
                builder.setProductId(id).setProductType(productType);
                products.add(builder.build());
            }
            QueryProductDetailsParams.Builder productDetailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(products);

            mBillingClient.queryProductDetailsAsync(
                    productDetailsParams.build(), (billingResult, productDetailsList) -> {
                        if (listener != null) {
                            listener.onProductDetailsResponse(billingResult, productDetailsList);
                        }
                    });
        };
        executeServiceRequest(queryProductDetailsRequest);
    }

    /**
     * Checks if subscriptions are supported for current client
     * <p>
     * Note: This method does not automatically retry for RESULT_SERVICE_DISCONNECTED.
     */
    public boolean areSubscriptionsSupported() {
        // Asks the live client on each call. queryPurchases calls it inside the in-app callback to
        // decide whether a subscription query follows.
        int responseCode = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Runs the in-app query and then, if subscriptions are supported, a subscription query nested
     * in its callback. Both results are collected into one list, and onQueryPurchasesFinished is
     * called once. A failed in-app query still goes on to the subscription query, so the listener
     * may receive subscription purchases alone.
     */
    public void queryPurchases() {
        final Runnable queryToExecute = () -> {
            final QueryPurchasesParams inAppQuery =
                    QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
            final long time = System.currentTimeMillis();
            mBillingClient.queryPurchasesAsync(inAppQuery, (billingResult, list) -> {
                Log
                        .i(TAG, "Querying in-app purchases elapsed time: "
                                + (System.currentTimeMillis() - time) + "ms" + " with result: " + billingResult.getResponseCode());
                // Shared by both callbacks. It is filled in sequence because the subscription
                // query starts only after the in-app query has returned.
                List<Purchase> result = new ArrayList<>();
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "Querying in-app purchases found " + list.size() + " purchases.");

                    // Purchase list has been returned.
                    if (list.size() > 0) {
                        result.addAll(list);
                    }
                } else {
                    Log.e(TAG, "Error querying in-app purchases: " + billingResult.getDebugMessage()
                            + " (" + billingResult.getResponseCode() + ")");
                }

                // If there are subscriptions supported, we add subscription rows as well
                if (areSubscriptionsSupported()) {
                    Log.d(TAG, "Subscriptions are supported. Querying sub purchases.");
                    QueryPurchasesParams subsQuery =
                            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
                    final long timeSubs = System.currentTimeMillis();
                    mBillingClient.queryPurchasesAsync(subsQuery, (subsResult, listSubs) -> {
                        Log.i(TAG, "Querying purchases and subscriptions elapsed time: "
                                + (System.currentTimeMillis() - timeSubs) + "ms"
                                + " with result: " + subsResult.getResponseCode());

                        if (subsResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            Log.d(TAG, "Querying sub purchases found " + listSubs.size() + " purchases.");
                            if (listSubs.size() > 0) {
                                result.addAll(listSubs);
                            }
                        } else {
                            Log.e(TAG, "Error querying sub purchases: " + subsResult.getDebugMessage()
                                    + " (" + subsResult.getResponseCode() + ")");
                        }
                        onQueryPurchasesFinished(result);
                    });
                } else {
                    Log.d(TAG, "Subscriptions are not supported. Done with purchases query.");
                    onQueryPurchasesFinished(result);
                }
            });
        };

        executeServiceRequest(queryToExecute);
    }

    /**
     * Skips a token that was already scheduled. The library's result code is passed to
     * onConsumeFinished, and the token stays in the set afterwards.
     */
    public void consumeAsync(final String token) {
        // If we've already scheduled to consume this token - no action is needed
        if (mTokensToBeConsumed == null) {
            mTokensToBeConsumed = new HashSet<>();
        } else if (mTokensToBeConsumed.contains(token)) {
            Log.i(TAG, "Token was already scheduled to be consumed - skipping...");
            return;
        }
        mTokensToBeConsumed.add(token);
        final ConsumeResponseListener listener = (result, purchaseToken) -> {
            mBillingUpdatesListener.onConsumeFinished(purchaseToken, result.getResponseCode());
        };

        final Runnable consumeRequest = () -> {
            // Creating a runnable from the request to use it inside our connection retry policy below
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(token).build();
            // Consume requires a user previously bought the product
            // Ensure calling this only on known purchase tokens of previously bought items
            mBillingClient.consumeAsync(consumeParams, listener);
        };

        executeServiceRequest(consumeRequest);
    }

    /**
     * Clean resources
     */
    public void destroy() {
        // Ends the connection and drops the client only when the client reports ready; otherwise
        // the client is left as it is.
        Log.d(TAG, "Destroying the manager.");

        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    /**
     * Acknowledges only purchases that are PURCHASED and not yet acknowledged, so pending
     * purchases and repeats are skipped with a warning. The result is only logged and never passed
     * to the listener.
     */
    public void acknowledgePurchase(Purchase purchase) {
        if (purchase == null) {
            Log.w(TAG, "Acknowledge: Ignoring invalid Purchase (null).");
            return;
        }
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            Log.w(TAG, "Acknowledge: Ignoring Purchase that does not have state PURCHASED.");
            return;
        }
        if (purchase.isAcknowledged()) {
            Log.w(TAG, "Acknowledge: Ignoring Purchase that has already been acknowledged.");
            return;
        }

        final Runnable acknowledgePurchaseRequest = () -> {

            // Creating a runnable from the request to use it inside our connection retry policy below
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken()).build();
            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                    result -> {
                        int code = result.getResponseCode();
                        if (code == BillingClient.BillingResponseCode.OK) {
                            Log.i(TAG, "Purchase acknowledged with skus: " + purchase.getProducts());
                        } else {
                            Log.e(TAG, "Purchase with skus " + purchase.getProducts() + " acknowledgement failed with error: " + code + " (" + result.getDebugMessage() + ")");
                        }
                    });
        };

        executeServiceRequest(acknowledgePurchaseRequest);
    }

    /**
     * Receives setup completion after the constructor's successful connection, the verified
     * purchase list after each successful update or query, and each consume result with its token.
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onPurchasesUpdated(List<Purchase> purchases);

        void onConsumeFinished(String token, int result);
    }
}
