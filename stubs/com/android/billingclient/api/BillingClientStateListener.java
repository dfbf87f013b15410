package com.android.billingclient.api;

/* Stand-in for the Google Play Billing Library (not served by the reachable registries): only what BillingManager calls. */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
