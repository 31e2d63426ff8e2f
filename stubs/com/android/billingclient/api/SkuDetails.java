package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands for Google Play Billing's com.android.billingclient.api.SkuDetails (part of the unpaid
 * billing stand-in in stubs/), read from the store's JSON for a SKU: productId, price,
 * price_amount_micros, original_price, original_price_micros.
 */
public class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        json = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getPrice() {
        return json.optString("price");
    }

    public long getPriceAmountMicros() {
        return json.optLong("price_amount_micros");
    }

    /** The price before a discount; the price itself when there is none. */
    public String getOriginalPrice() {
        return json.optString("original_price", getPrice());
    }

    public long getOriginalPriceAmountMicros() {
        return json.optLong("original_price_micros", getPriceAmountMicros());
    }
}
