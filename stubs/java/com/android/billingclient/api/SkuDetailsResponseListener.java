package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the Play Billing Library interface SkuDetailsResponseListener: hears the products
 * that {@link BillingClient#querySkuDetailsAsync} found.
 */
public interface SkuDetailsResponseListener {

    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
