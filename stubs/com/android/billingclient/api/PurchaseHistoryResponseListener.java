package com.android.billingclient.api;

import java.util.List;

/**
 * Stands for Google Play Billing's com.android.billingclient.api.PurchaseHistoryResponseListener
 * (part of the unpaid billing stand-in in stubs/).
 */
public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList);
}
