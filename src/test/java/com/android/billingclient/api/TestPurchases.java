package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Test code only: the one allowed exception to the unpaid billing stand-in. A test pays for a
 * product (the store owns it and the app's listener hears of it, as after Play's purchase screen)
 * or takes every purchase back (refund).
 */
public final class TestPurchases {

    public static void pay(PurchasesUpdatedListener listener, String productId) throws JSONException {
        BillingClient.ownedPurchases.add(new Purchase(new JSONObject().put("productId", productId)
                .put("purchaseState", 0).put("acknowledged", false).put("purchaseToken", "test").toString(), ""));
        listener.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                new ArrayList<>(BillingClient.ownedPurchases));
    }

    public static void refund() {
        BillingClient.ownedPurchases.clear();
    }
}
