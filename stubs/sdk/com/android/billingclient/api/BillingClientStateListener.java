// Stand-in for Google Play Billing (not served by any registry): it answers unpaid and never makes a purchase.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
