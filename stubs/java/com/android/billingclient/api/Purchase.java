package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Stand-in for the Play Billing Library class Purchase: a purchase read from its JSON
 * ("productId", "purchaseState", "purchaseToken", "acknowledged"). The stand-in BillingClient
 * never reports one; only tests make one. getPurchaseState() gives the JSON "purchaseState" as it
 * is (1 = {@link PurchaseState#PURCHASED}, 0 when it is missing).
 */
public class Purchase {
    private final JSONObject parsedJson;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.parsedJson = new JSONObject(originalJson);
    }

    public String getSku() {
        return parsedJson.optString("productId");
    }

    public int getPurchaseState() {
        return parsedJson.optInt("purchaseState", 0);
    }

    public String getPurchaseToken() {
        return parsedJson.optString("purchaseToken");
    }

    public boolean isAcknowledged() {
        return parsedJson.optBoolean("acknowledged", false);
    }

    public @interface PurchaseState {
        int PURCHASED = 1;
    }

    /**
     * The answer of {@link BillingClient#queryPurchases}.
     */
    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        public PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
