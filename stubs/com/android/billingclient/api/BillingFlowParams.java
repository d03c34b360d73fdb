// Stand-in for Google Play Billing Library 4.x: the parameters of a purchase attempt (this stand-in reads none).
package com.android.billingclient.api;

public class BillingFlowParams {
    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();
        public Builder setSkuDetails(SkuDetails skuDetails) { return this; }
        public BillingFlowParams build() { return params; }
    }
}
