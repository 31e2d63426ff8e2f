package com.android.billingclient.api;

/**
 * Stands for Google Play Billing's com.android.billingclient.api.BillingClientStateListener (part
 * of the unpaid billing stand-in in stubs/).
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
