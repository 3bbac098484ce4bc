// Stand-in for Google Play's billing library (com.android.billingclient.api), which the Unity app
// brings. No store is reached: it keeps a product catalogue and the owned purchases in memory, both
// empty at the start, and every purchase flow ends unpaid. Callbacks run at once, on the caller's thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    private static final BillingResult OK_RESULT = new BillingResult(BillingResponseCode.OK, "");
    private static final List<SkuDetails> catalogue = new ArrayList<>();
    private static final Map<String, List<Purchase>> ownedByType = new HashMap<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private BillingClientStateListener stateListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /** Puts a product into the store's catalogue, under its own type. */
    public static void addProduct(SkuDetails skuDetails) {
        catalogue.add(skuDetails);
    }

    /** Makes the user own a purchase of the given product type. Only tests call this. */
    public static void addPurchase(String skuType, Purchase purchase) {
        owned(skuType).add(purchase);
    }

    /**
     * The context is ignored here, unlike the library, which needs a valid one.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * Does nothing here; the library's build() throws when pending purchases were not enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        stateListener = listener;
        ready = true;
        listener.onBillingSetupFinished(OK_RESULT);
    }

    public void endConnection() {
        ready = false;
        if (stateListener != null) {
            stateListener.onBillingServiceDisconnected();
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * The feature name is ignored, so any feature counts as supported while ready; the library
     * answers per feature.
     */
    public BillingResult isFeatureSupported(String feature) {
        return ready ? OK_RESULT
                : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected");
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled");
        purchasesUpdatedListener.onPurchasesUpdated(result, null);
        return result;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails skuDetails : catalogue) {
            if (skuDetails.getType().equals(params.getSkuType()) && params.getSkusList().contains(skuDetails.getSku())) {
                found.add(skuDetails);
            }
        }
        listener.onSkuDetailsResponse(OK_RESULT, found);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(OK_RESULT,
                new ArrayList<>(owned(params.getProductType())));
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        listener.onPurchaseHistoryResponse(OK_RESULT,
                new ArrayList<PurchaseHistoryRecord>(owned(skuType)));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        Purchase purchase = findOwned(params.getPurchaseToken());
        if (purchase != null) {
            for (List<Purchase> purchases : ownedByType.values()) {
                purchases.remove(purchase);
            }
        }
        listener.onConsumeResponse(ownedResult(purchase), params.getPurchaseToken());
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = findOwned(params.getPurchaseToken());
        if (purchase != null) {
            purchase.acknowledge();
        }
        listener.onAcknowledgePurchaseResponse(ownedResult(purchase));
    }

    private static List<Purchase> owned(String skuType) {
        return ownedByType.computeIfAbsent(skuType, type -> new ArrayList<>());
    }

    private static Purchase findOwned(String purchaseToken) {
        for (List<Purchase> purchases : ownedByType.values()) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseToken().equals(purchaseToken)) {
                    return purchase;
                }
            }
        }
        return null;
    }

    private static BillingResult ownedResult(Purchase purchase) {
        return purchase != null ? OK_RESULT
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
    }
}
