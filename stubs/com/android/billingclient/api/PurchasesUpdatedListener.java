package com.android.billingclient.api;

import java.util.List;

/**
 * Stands for Google Play Billing's com.android.billingclient.api.PurchasesUpdatedListener (part of
 * the unpaid billing stand-in in stubs/).
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
