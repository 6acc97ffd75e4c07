package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing Library interface BillingClientStateListener: hears how
 * {@link BillingClient#startConnection} ended.
 */
public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
