/*
 * Stand-in for Play Billing's com.android.billingclient.api.BillingClientStateListener (the billing service can't be
 * had; see BillingClient).
 */
package com.android.billingclient.api;


public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    /**
     * This stub's BillingClient never calls this; Play Billing calls it when the service
     * connection is lost.
     */
    void onBillingServiceDisconnected();
}
