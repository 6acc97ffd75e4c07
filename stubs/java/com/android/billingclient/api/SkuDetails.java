package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Billing Library class SkuDetails: a product, read from its JSON
 * ("productId", "type").
 */
public class SkuDetails {
    private final JSONObject parsedJson;

    public SkuDetails(String originalJson) throws JSONException {
        this.parsedJson = new JSONObject(originalJson);
    }

    public String getSku() {
        return parsedJson.optString("productId");
    }
}
