/*
 * Stand-in for Play Billing's com.android.billingclient.api.PurchasesUpdatedListener (the billing service can't be
 * had; see BillingClient).
 */
package com.android.billingclient.api;


import java.util.List;

public interface PurchasesUpdatedListener {

    /** purchases is null unless the response code is OK. */
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
