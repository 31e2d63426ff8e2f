package com.android.billingclient.api;

/**
 * Stands for Google Play Billing's com.android.billingclient.api.BillingResult (part of the unpaid
 * billing stand-in in stubs/).
 */
public class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
