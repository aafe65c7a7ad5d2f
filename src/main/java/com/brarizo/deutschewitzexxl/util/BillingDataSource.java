/*
 * Singleton wrapper around the Play BillingClient that keeps product details and reports
 * remove-ads ownership to the current MainActivity. getInstance creates the instance once, swaps
 * in the latest activity and calls refreshPurchases. That call either starts a connection or
 * queries the owned in-app purchases. A finished setup loads SkuDetails into skuDetailsMap and
 * queries purchases again. Both the query results and purchase updates pass through
 * processPurchases, which acknowledges purchases and calls back into the activity.
 * launchBillingFlow only works once the details for the product have arrived.
 */
package com.brarizo.deutschewitzexxl.util;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.brarizo.deutschewitzexxl.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Play Billing for the remove-ads purchase. One instance per process; each MainActivity passes
 * itself in getInstance, which then checks the purchases again for that activity:
 * owned at start gives setRemoveAds(false), not owned gives clearRemoveAds(), and a new purchase
 * gives setRemoveAds(true), which restarts the activity.
 */
public class BillingDataSource implements PurchasesUpdatedListener, BillingClientStateListener {
    private static final String TAG = "BillingDataSource";
    /**
     * volatile makes the double-checked creation in getInstance publish a fully built object to
     * other threads.
     */
    private static volatile BillingDataSource instance;

    private final BillingClient billingClient;
    /**
     * One-time products: the given in-app ids together with the extra ids (also not subscriptions).
     */
    private final List<String> inappSkus = new ArrayList<>();
    private final List<String> subscriptionSkus;
    /**
     * Filled asynchronously by querySkuDetails and empty until setup has finished and the query
     * has answered, so a purchase started before then finds no entry.
     */
    private final Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    /**
     * Replaced on each getInstance, so every callback goes to the activity passed in most
     * recently.
     */
    private MainActivity mainActivity;

    private BillingDataSource(Application application, String[] knownInappSkus,
                              String[] knownSubscriptionSkus, String[] extraSkus) {
        // Arrays.asList throws on a null array, so all three arrays must be non-null; empty arrays
        // are fine.
        inappSkus.addAll(Arrays.asList(knownInappSkus));
        inappSkus.addAll(Arrays.asList(extraSkus));
        subscriptionSkus = Arrays.asList(knownSubscriptionSkus);
        billingClient = BillingClient.newBuilder(application)
                .setListener(this)
                .enablePendingPurchases()
                .build();
    }

    public static BillingDataSource getInstance(Application application, String[] knownInappSkus,
                                                String[] knownSubscriptionSkus, String[] extraSkus,
                                                MainActivity mainActivity) {
        // Double-checked locking: the outer check skips the lock once the instance exists, and the
        // inner check stops two threads from both building one. Later calls use only their
        // mainActivity argument; their product arrays are ignored.
        if (instance == null) {
            synchronized (BillingDataSource.class) {
                if (instance == null) {
                    instance = new BillingDataSource(application, knownInappSkus,
                            knownSubscriptionSkus, extraSkus);
                }
            }
        }
        instance.mainActivity = mainActivity;
        // Every call refreshes, so a recreated or returning activity gets its ownership checked
        // again.
        instance.refreshPurchases();
        return instance;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Nothing is retried here; the client stays not ready, so the next refreshPurchases
        // connects again.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, "Billing setup failed: " + billingResult.getDebugMessage());
            return;
        }
        querySkuDetails(BillingClient.SkuType.INAPP, inappSkus);
        querySkuDetails(BillingClient.SkuType.SUBS, subscriptionSkus);
        // Completes the path started when refreshPurchases found the client not ready; isReady is
        // now true and the purchase query runs.
        refreshPurchases();
    }

    @Override
    public void onBillingServiceDisconnected() {
        // refreshPurchases connects again on the next getInstance.
    }

    private void querySkuDetails(String skuType, List<String> skus) {
        // An empty list is skipped so no query is made for it; subscriptionSkus is empty when no
        // subscription ids are passed.
        if (skus.isEmpty()) {
            return;
        }
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setType(skuType).setSkusList(skus).build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // A failed or null response leaves the map unchanged; entries are keyed by product
                // id, and a repeated id overwrites the earlier entry.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                    }
                }
            }
        });
    }

    /**
     * Connects first when needed; onBillingSetupFinished comes back here.
     */
    private void refreshPurchases() {
        // Also covers a client that lost its connection; startConnection reports back through
        // onBillingSetupFinished.
        if (!billingClient.isReady()) {
            billingClient.startConnection(this);
            return;
        }
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // false marks this as the start check, so ownership only stores the flag and
                    // the absence of ownership clears it; a non-OK response changes nothing.
                    processPurchases(purchases, false);
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Cancellations and errors arrive with a non-OK code or a null list and are ignored.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            processPurchases(purchases, true);
        }
    }

    /**
     * Acknowledges purchased one-time products and tells MainActivity whether ads are removed.
     * Only the start check clears the flag; an update without a purchase (pending) leaves it.
     */
    private void processPurchases(List<Purchase> purchases, boolean newPurchase) {
        boolean owned = false;
        for (Purchase purchase : purchases) {
            // Pending and unknown states are neither counted as owned nor acknowledged.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            for (String sku : purchase.getSkus()) {
                // Any purchased id found in inappSkus counts, including one that came only from
                // extraSkus, because both were added to the same list.
                if (inappSkus.contains(sku)) {
                    owned = true;
                }
            }
            // Each purchased item is acknowledged, owned or not; Google Play refunds purchases
            // that stay unacknowledged.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        // A failure is only logged; the purchase stays unacknowledged, so the next
                        // processPurchases that sees it tries again.
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Log.e(TAG, "Acknowledge failed: " + billingResult.getDebugMessage());
                        }
                    }
                });
            }
        }
        if (owned) {
            // At start the flag is only written; true would restart the activity in a loop.
            mainActivity.setRemoveAds(newPurchase);
        } else if (!newPurchase) {
            // Example: a start check with no owned item lands here, while an update listing only a
            // pending purchase (owned false, newPurchase true) calls nothing.
            mainActivity.clearRemoveAds();
        }
    }

    /**
     * Starts the purchase of productId. upgradeSkus would name subscriptions to replace; the app
     * sells none, so nothing is upgraded.
     */
    public void launchBillingFlow(Activity activity, String productId, String... upgradeSkus) {
        // Details exist only after the SkuDetails query for productId has answered; an unknown or
        // not-yet-loaded id logs and returns without showing anything.
        SkuDetails skuDetails = skuDetailsMap.get(productId);
        if (skuDetails == null) {
            Log.e(TAG, "No product details for " + productId);
            return;
        }
        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        BillingResult billingResult = billingClient.launchBillingFlow(activity, params);
        // A non-OK result means the purchase sheet did not open; the outcome of an opened flow
        // arrives later in onPurchasesUpdated.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, "Billing flow failed: " + billingResult.getDebugMessage());
        }
    }
}
