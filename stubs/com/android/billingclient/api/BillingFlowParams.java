package com.android.billingclient.api;

/* Stand-in for the Google Play Billing Library (not served by the reachable registries): only what BillingManager calls. */
public final class BillingFlowParams {
    SkuDetails skuDetails;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails value) {
            params.skuDetails = value;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
