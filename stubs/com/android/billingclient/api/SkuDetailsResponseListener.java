package com.android.billingclient.api;

import java.util.List;

/**
 * Stands for Google Play Billing's com.android.billingclient.api.SkuDetailsResponseListener (part
 * of the unpaid billing stand-in in stubs/).
 */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
