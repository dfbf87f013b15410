package com.android.billingclient.api;

/* Stand-in for the Google Play Billing Library (not served by the reachable registries): only what BillingManager calls. */
public final class ConsumeParams {
    String purchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final ConsumeParams params = new ConsumeParams();

        public Builder setPurchaseToken(String value) {
            params.purchaseToken = value;
            return this;
        }

        public ConsumeParams build() {
            return params;
        }
    }
}
