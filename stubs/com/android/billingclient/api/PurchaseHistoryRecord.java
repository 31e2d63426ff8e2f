package com.android.billingclient.api;

/**
 * Stands for Google Play Billing's com.android.billingclient.api.PurchaseHistoryRecord (part of the
 * unpaid billing stand-in in stubs/).
 */
public class PurchaseHistoryRecord {
    private final String sku;
    private final String purchaseToken;

    PurchaseHistoryRecord(String sku, String purchaseToken) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
