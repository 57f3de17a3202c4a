/*
 * Stand-in for Play Billing's com.android.billingclient.api.ConsumeResponseListener (the billing service can't be
 * had; see BillingClient).
 */
package com.android.billingclient.api;


public interface ConsumeResponseListener {

    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
