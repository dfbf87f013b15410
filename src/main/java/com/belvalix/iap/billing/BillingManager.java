package com.belvalix.iap.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.belvalix.iap.IAPUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Play Billing for IAPUtils: connects, queries products and purchases, buys, consumes or
 * acknowledges, and tells the game every outcome through IAPUtils' runNative* methods.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = IAPUtils.TAG;

    private final BillingClient mBillingClient;
    private final Map<String, SkuDetails> mSkuDetails = new HashMap<>();
    private final Map<String, Purchase> mPurchases = new HashMap<>();
    private final Set<String> mPendingTokens = new HashSet<>();
    private String mPurchasingPid;
    private String mLastDebugMessage = "";

    public BillingManager(Activity activity) {
        mBillingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
    }

    private void startServiceConnection(final Runnable onConnected) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "onBillingSetupFinished " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingResponseCode.OK && onConnected != null) {
                    onConnected.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "onBillingServiceDisconnected");
            }
        });
    }

    private void executeServiceRequest(Runnable request) {
        if (mBillingClient.isReady()) {
            request.run();
        } else {
            startServiceConnection(request);
        }
    }

    public void connectToPlayBillingService() {
        if (!mBillingClient.isReady()) {
            startServiceConnection(null);
        }
    }

    /** Connects, then queries the details and purchases of the products the game registered. */
    public void firstConnectToPlayBillingService() {
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                IAPUtils.querySkuDetailsAndPurchases();
            }
        });
    }

    public void querySkuDetailsAndPurchases(final List<String> inappList, final List<String> subsList) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                querySkuDetails(SkuType.INAPP, inappList, new Runnable() {
                    @Override
                    public void run() {
                        querySkuDetails(SkuType.SUBS, subsList, new Runnable() {
                            @Override
                            public void run() {
                                IAPUtils.runNativeQuerySkuDetails();
                                queryPurchasesAsync();
                            }
                        });
                    }
                });
            }
        });
    }

    private void querySkuDetails(String skuType, List<String> skuList, final Runnable then) {
        if (skuList.isEmpty()) {
            then.run();
            return;
        }
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(new ArrayList<>(skuList)).setType(skuType).build();
        mBillingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            Log.d(TAG, "onSkuDetailsResponse " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
            if (billingResult.getResponseCode() == BillingResponseCode.OK && skuDetailsList != null) {
                for (SkuDetails details : skuDetailsList) {
                    mSkuDetails.put(details.getSku(), details);
                }
            }
            then.run();
        });
    }

    public String getPrice(String pid) {
        SkuDetails details = mSkuDetails.get(pid);
        return details == null ? "" : details.getPrice();
    }

    public void initiatePurchaseFlow(final Activity activity, final String pid) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                mPurchasingPid = pid;
                SkuDetails details = mSkuDetails.get(pid);
                if (details == null) {
                    mLastDebugMessage = pid + " has no product details";
                    IAPUtils.runNativeOnFailed(failureInfo(pid), BillingResponseCode.ITEM_UNAVAILABLE);
                    return;
                }
                BillingResult result = mBillingClient.launchBillingFlow(activity,
                        BillingFlowParams.newBuilder().setSkuDetails(details).build());
                Log.d(TAG, "launchBillingFlow " + result.getResponseCode());
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int code = billingResult.getResponseCode();
        mLastDebugMessage = billingResult.getDebugMessage();
        if (code == BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase, false);
            }
        } else {
            IAPUtils.runNativeOnFailed(failureInfo(mPurchasingPid), code);
        }
    }

    private static String failureInfo(String pid) {
        try {
            return new JSONObject().put("productId", pid).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    private void handlePurchase(Purchase purchase, boolean restore) {
        String pid = purchase.getSkus().get(0);
        String token = purchase.getPurchaseToken();
        mPurchases.put(pid, purchase);
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            if (mPendingTokens.add(token)) {
                IAPUtils.runNativeOnNewTrans(purchase.getOriginalJson());
            }
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (mPendingTokens.remove(token)) {
                IAPUtils.runNativeOnAlterTrans(purchase.getOriginalJson());
            } else if (restore) {
                IAPUtils.runNativeOnRestoreProduct(purchase.getOriginalJson(), purchase.getSignature());
            } else {
                IAPUtils.runNativeOnPurchased(purchase.getOriginalJson(), purchase.getSignature());
            }
        }
    }

    /** The game has verified the purchase of pid: a consumable is consumed, anything else acknowledged. */
    public void onSignatureVerified(final String pid) {
        final Purchase purchase = mPurchases.get(pid);
        if (purchase == null || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            Log.d(TAG, "onSignatureVerified: no paid purchase of " + pid);
            return;
        }
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                if (IAPUtils.getProductType(pid) == IAPUtils.ProductType.Consumables) {
                    ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                    mBillingClient.consumeAsync(params, (billingResult, purchaseToken) -> {
                        Log.d(TAG, "onConsumeResponse " + pid + " " + billingResult.getResponseCode());
                        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                            mPurchases.remove(pid);
                        }
                    });
                } else if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken()).build();
                    mBillingClient.acknowledgePurchase(params, billingResult ->
                            Log.d(TAG, "onAcknowledgePurchaseResponse " + pid + " " + billingResult.getResponseCode()));
                }
            }
        });
    }

    /** Owned products are restored; each subscription the game queried is told whether it is owned. */
    public void queryPurchasesAsync() {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                mBillingClient.queryPurchasesAsync(SkuType.INAPP, (billingResult, purchases) -> {
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase, true);
                    }
                });
                mBillingClient.queryPurchasesAsync(SkuType.SUBS, (billingResult, purchases) -> {
                    Set<String> subscribed = new HashSet<>();
                    for (Purchase purchase : purchases) {
                        mPurchases.put(purchase.getSkus().get(0), purchase);
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            subscribed.add(purchase.getSkus().get(0));
                        }
                    }
                    for (SkuDetails details : mSkuDetails.values()) {
                        if (SkuType.SUBS.equals(details.getType())) {
                            IAPUtils.runNativeOnSetSubscribe(details.getSku(), subscribed.contains(details.getSku()));
                        }
                    }
                });
            }
        });
    }

    /** The game gets one JSON array of every purchase ever made, products and subscriptions. */
    public void queryPurchasesHistoryEx() {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                final JSONArray history = new JSONArray();
                mBillingClient.queryPurchaseHistoryAsync(SkuType.INAPP, (inappResult, inappRecords) -> {
                    addRecords(history, inappRecords);
                    mBillingClient.queryPurchaseHistoryAsync(SkuType.SUBS, (subsResult, subsRecords) -> {
                        addRecords(history, subsRecords);
                        IAPUtils.runNativeOnGetPurchasesHistory(history.toString());
                    });
                });
            }
        });
    }

    private static void addRecords(JSONArray history, List<PurchaseHistoryRecord> records) {
        if (records == null) {
            return;
        }
        for (PurchaseHistoryRecord record : records) {
            try {
                history.put(new JSONObject(record.getOriginalJson()));
            } catch (JSONException e) {
                Log.d(TAG, "bad history record " + record.getOriginalJson());
            }
        }
    }

    /** The message the game shows for a failed purchase: the last message of the billing service. */
    public String logErrorMsg(int responseCode) {
        String msg = "billing response " + responseCode + ": " + mLastDebugMessage;
        Log.d(TAG, msg);
        return msg;
    }

    public void onDestroy() {
        mBillingClient.endConnection();
    }
}
