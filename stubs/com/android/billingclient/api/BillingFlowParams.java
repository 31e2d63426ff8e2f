package com.android.billingclient.api;

/**
 * Stands for Google Play Billing's com.android.billingclient.api.BillingFlowParams (part of the
 * unpaid billing stand-in in stubs/).
 */
public class BillingFlowParams {
    private BillingFlowParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
