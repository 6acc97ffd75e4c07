package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing Library interface AcknowledgePurchaseResponseListener: hears how
 * {@link BillingClient#acknowledgePurchase} ended.
 */
public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
