package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the Play Billing Library interface PurchasesUpdatedListener: hears how a purchase
 * flow ended (the purchases are null unless the result is OK).
 */
public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
