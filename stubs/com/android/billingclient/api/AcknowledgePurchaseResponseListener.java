package com.android.billingclient.api;

/**
 * Stands for Google Play Billing's
 * com.android.billingclient.api.AcknowledgePurchaseResponseListener (part of the unpaid billing
 * stand-in in stubs/).
 */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
