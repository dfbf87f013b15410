package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/*
 * Stand-in for the Google Play Billing Library (not served by the reachable registries): only what
 * BillingManager calls. Its store holds the products that its caller adds and answers unpaid: a
 * purchase flow ends USER_CANCELED, an unknown product ITEM_UNAVAILABLE. Only a test's own call to
 * payNextPurchase makes the next purchase paid (or pending). It answers through the listeners at once.
 */
public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private static final Map<String, SkuDetails> products = new LinkedHashMap<>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static final List<Purchase> history = new ArrayList<>();
    private static int nextPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
    private static PurchasesUpdatedListener storeListener;

    /** Puts a product in the store. */
    public static void addProduct(String sku, String type, String price) {
        try {
            products.put(sku, new SkuDetails(new JSONObject().put("productId", sku).put("type", type)
                    .put("price", price).toString()));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** For tests only: the next purchase flow ends paid, in Purchase.PurchaseState PURCHASED or PENDING. */
    public static void payNextPurchase(int purchaseState) {
        nextPurchaseState = purchaseState;
    }

    /** For tests only: every pending purchase is paid, and the listener is told as the store would. */
    public static void settlePendingPurchases() {
        List<Purchase> settled = new ArrayList<>();
        for (Purchase purchase : new ArrayList<>(owned.values())) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                settled.add(replace(purchase, "purchaseState", Purchase.PurchaseState.PURCHASED));
            }
        }
        storeListener.onPurchasesUpdated(result(BillingResponseCode.OK, "pending purchases paid"), settled);
    }

    /** Empties the store. */
    public static void resetStore() {
        products.clear();
        owned.clear();
        history.clear();
        nextPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    private static Purchase replace(Purchase purchase, String key, Object value) {
        try {
            JSONObject json = new JSONObject(purchase.getOriginalJson()).put(key, value);
            Purchase updated = new Purchase(json.toString(), purchase.getSignature());
            owned.put(updated.getPurchaseToken(), updated);
            return updated;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String typeOf(Purchase purchase) {
        SkuDetails details = products.get(purchase.getSkus().get(0));
        return details == null ? "" : details.getType();
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            storeListener = listener;
            return new BillingClient(context, listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "connected"));
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        if (!ready) {
            responseListener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected"), null);
            return;
        }
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skusList) {
            SkuDetails details = products.get(sku);
            if (details != null && details.getType().equals(params.skuType)) {
                found.add(details);
            }
        }
        responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK, found.size() + " products found"), found);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        }
        String sku = params.skuDetails.getSku();
        if (!products.containsKey(sku)) {
            BillingResult unavailable = result(BillingResponseCode.ITEM_UNAVAILABLE, sku + " is not in the store");
            listener.onPurchasesUpdated(unavailable, null);
            return unavailable;
        }
        if (nextPurchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, sku + " was not paid"), null);
            return result(BillingResponseCode.OK, "flow launched");
        }
        Purchase purchase;
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "order-" + (history.size() + 1))
                    .put("packageName", context.getPackageName())
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", nextPurchaseState)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("acknowledged", false);
            purchase = new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        nextPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
        owned.put(purchase.getPurchaseToken(), purchase);
        history.add(purchase);
        listener.onPurchasesUpdated(result(BillingResponseCode.OK, sku + " purchased"), Collections.singletonList(purchase));
        return result(BillingResponseCode.OK, "flow launched");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        boolean found = owned.remove(params.purchaseToken) != null;
        responseListener.onConsumeResponse(found ? result(BillingResponseCode.OK, "consumed")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "no purchase " + params.purchaseToken), params.purchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        Purchase purchase = owned.get(params.purchaseToken);
        if (purchase == null) {
            responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "no purchase " + params.purchaseToken));
            return;
        }
        replace(purchase, "acknowledged", true);
        responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, "acknowledged"));
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : owned.values()) {
            if (typeOf(purchase).equals(skuType)) {
                found.add(purchase);
            }
        }
        responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, found.size() + " purchases"), found);
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener responseListener) {
        List<PurchaseHistoryRecord> found = new ArrayList<>();
        for (Purchase purchase : history) {
            if (typeOf(purchase).equals(skuType)) {
                found.add(new PurchaseHistoryRecord(purchase.getOriginalJson(), purchase.getSignature()));
            }
        }
        responseListener.onPurchaseHistoryResponse(result(BillingResponseCode.OK, found.size() + " records"), found);
    }
}
