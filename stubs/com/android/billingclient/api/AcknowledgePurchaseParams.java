package com.android.billingclient.api;

/**
 * Stands for Google Play Billing's com.android.billingclient.api.AcknowledgePurchaseParams (part of
 * the unpaid billing stand-in in stubs/).
 */
public class AcknowledgePurchaseParams {
    private AcknowledgePurchaseParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setPurchaseToken(String purchaseToken) {
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams();
        }
    }
}
