/*
 * Stateless lookups over the ProductDetails and Purchase lists returned by the Play Billing
 * library. Each lookup scans its list in order and returns the first match. Null lists and empty
 * ids give null, false or "" instead of throwing. The price and offer-token helpers branch on
 * product type: one-time products use their one-time offer, while subscriptions use the first
 * subscription offer and its first pricing phase. The remove helpers find a purchase by the same
 * rules and remove it from the caller's list in place.
 */
package com.zenvira.library.billing.google;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.zenvira.library.Log;

import java.util.ArrayList;
import java.util.List;

public class BillingInventory {
    public static final String TAG = "BillingInventory";

    public static boolean containsProduct(List<ProductDetails> details, String productId) {
        return getProductDetails(details, productId) != null;
    }

    public static boolean containsPurchase(List<Purchase> purchases, String productId) {
        return getPurchase(purchases, productId) != null;
    }

    /**
     * Returns a new list in the same order as details, or an empty one when details is null. Ids
     * are not deduplicated.
     */
    public static List<String> getAllProductIds(List<ProductDetails> details) {
        List<String> productIds = new ArrayList<>();
        if (details != null) {
            final int count = details.size();
            for (int i = 0; i < count; i++) {
                productIds.add(details.get(i).getProductId());
            }
        }
        return productIds;
    }

    /**
     * A purchase can cover several products, and only the first id is returned. "" stands for a
     * null purchase or one with no products.
     */
    public static String getFirstProductId(Purchase purchase) {
        if (purchase == null) {
            return "";
        }

        List<String> ids = purchase.getProducts();
        if (ids.size() == 0) {
            return "";
        }

        return ids.get(0);
    }

    public static String getProductDescription(List<ProductDetails> details, String productId) {
        ProductDetails product = getProductDetails(details, productId);
        if (product == null) {
            return "";
        }
        return product.getDescription();
    }

    /**
     * Linear search by exact, case-sensitive id; when ids repeat, the earliest entry wins.
     */
    public static ProductDetails getProductDetails(List<ProductDetails> details, String productId) {
        if (details == null || productId == null || productId.length() == 0) {
            return null;
        }
        final int count = details.size();
        for (int i = 0; i < count; i++) {
            final ProductDetails productDetails = details.get(i);
            if (productId.equals(productDetails.getProductId())) {
                return productDetails;
            }
        }
        return null;
    }

    /**
     * Takes the first offer in the library's order, whatever its price. A product with no
     * subscription offers, such as a one-time product, gets null.
     */
    public static ProductDetails.SubscriptionOfferDetails getProductOffer(ProductDetails productDetails) {
        if (productDetails == null) {
            return null;
        }

        final List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
        if (offers == null || offers.size() == 0) {
            return null;
        }
        return offers.get(0);
    }

    /**
     * Returns "" for a null product, an unknown type or a missing offer. BillingManager passes the
     * result straight to setOfferToken when it launches a purchase.
     */
    public static String getProductOfferToken(ProductDetails productDetails) {
        if (productDetails == null) {
            return "";
        }

        if (BillingClient.ProductType.SUBS.equals(productDetails.getProductType())) {
            ProductDetails.SubscriptionOfferDetails offer = getProductOffer(productDetails);
            if (offer != null) {
                return offer.getOfferToken();
            }
        } else if (BillingClient.ProductType.INAPP.equals(productDetails.getProductType())) {
            ProductDetails.OneTimePurchaseOfferDetails offer = productDetails.getOneTimePurchaseOfferDetails();
            if (offer != null) {
                return offer.getOfferToken();
            }
        } else {
            Log.w(TAG, "Unsupported product type for offer token: " + productDetails.getProductType());
        }

        return "";
    }

    /**
     * A subscription's price is that of the first pricing phase of its first offer. So an offer
     * that starts with a trial phase reports the trial phase's price.
     */
    public static String getProductPrice(List<ProductDetails> details, String productId) {
        ProductDetails product = getProductDetails(details, productId);
        if (product == null) {
            return "";
        }

        final String productType = product.getProductType();
        if (BillingClient.ProductType.INAPP.equals(productType)) {
            ProductDetails.OneTimePurchaseOfferDetails offer = product.getOneTimePurchaseOfferDetails();
            if (offer != null) {
                return offer.getFormattedPrice();
            }
        } else if (BillingClient.ProductType.SUBS.equals(productType)) {
            ProductDetails.PricingPhase pricing = getProductPricing(product);
            if (pricing != null) {
                return pricing.getFormattedPrice();
            }
        }

        return "";
    }

    public static ProductDetails.PricingPhase getProductPricing(ProductDetails productDetails) {
        ProductDetails.SubscriptionOfferDetails offer = getProductOffer(productDetails);
        if (offer == null) {
            return null;
        }
        ProductDetails.PricingPhases phases = offer.getPricingPhases();
        if (phases == null) {
            return null;
        }
        final List<ProductDetails.PricingPhase> pricingPhases = phases.getPricingPhaseList();
        if (pricingPhases == null || pricingPhases.size() == 0) {
            return null;
        }
        return pricingPhases.get(0);
    }

    /**
     * A purchase matches if any of its product ids equals productId, so a multi-product purchase
     * can be found by any of its ids.
     */
    public static Purchase getPurchase(List<Purchase> purchases, String productId) {
        if (purchases == null || productId == null || productId.length() == 0) {
            return null;
        }
        final int count = purchases.size();
        for (int i = 0; i < count; i++) {
            Purchase purchase = purchases.get(i);
            List<String> products = purchase.getProducts();
            for (String id : products) {
                if (productId.equals(id)) {
                    return purchase;
                }
            }
        }
        return null;
    }

    public static Purchase getPurchaseWithToken(List<Purchase> purchases, String purchaseToken) {
        if (purchases == null || purchaseToken == null || purchaseToken.length() == 0) {
            return null;
        }
        final int count = purchases.size();
        for (int i = 0; i < count; i++) {
            final Purchase purchase = purchases.get(i);
            if (purchaseToken.equals(purchase.getPurchaseToken())) {
                return purchase;
            }
        }
        return null;
    }

    /**
     * Removes only the first matching purchase, so a list holding two purchases of the same
     * product keeps the second. Returns false when nothing matched, including for a null list.
     */
    public static boolean removePurchase(List<Purchase> purchases, String productId) {
        Purchase purchase = getPurchase(purchases, productId);
        if (purchase == null) {
            return false;
        }
        return purchases.remove(purchase);
    }

    public static boolean removePurchaseWithToken(List<Purchase> purchases, String purchaseToken) {
        Purchase purchase = getPurchaseWithToken(purchases, purchaseToken);
        if (purchase == null) {
            return false;
        }
        return purchases.remove(purchase);
    }
}
