/*
 * Wraps the Play Billing client for the donation products. The constructor opens the first
 * connection and records a failed setup. Each later request runs through executeWhenReady, which
 * reconnects first when needed. querySkuDetails passes product details back on the UI thread, and
 * launchBillingFlow opens the purchase screen. The library then reports the outcome to
 * onPurchasesUpdated, which consumes each purchase and thanks the user.
 */
package com.dallefen.ASTellme;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The builder registers this object as its listener, so every purchase result from
 * launchBillingFlow arrives in onPurchasesUpdated.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private final BillingClient billingClient;
    private final Activity activity;

    /**
     * Only the constructor's connection sets this. Reconnects in executeWhenReady never change it
     * or responseCode, so it stays true even after a later successful reconnect.
     */
    private boolean setupFailed = false;

    /**
     * Keeps the error code of the constructor's failed setup and stays at its default 0 until such
     * a failure happens.
     */
    private int responseCode;

    public BillingManager(Activity context) {
        activity = context;

        BillingClient.Builder builder = BillingClient.newBuilder(activity);
        builder.setListener(this);
        builder.enablePendingPurchases();
        billingClient = builder.build();

        // The connection finishes asynchronously and the constructor returns first, so a call to
        // isSetupFailed made right after construction can still see false.
        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingServiceDisconnected() {
                Log.w("BillingManager", "onBillingServiceDisconnected()");
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.i("BillingManager", "onBillingSetupFinished() response: " + responseCode);
                } else {
                    setupFailed = true;
                    // The qualified name is needed because the local responseCode shadows the
                    // field.
                    BillingManager.this.responseCode = responseCode;
                    Log.w("BillingManager", "onBillingSetupFinished() error code: " + responseCode);
                }
            }
        });
    }

    /**
     * Runs r at once when the client is connected. Otherwise it starts a new connection and runs r
     * only once setup returns OK. If that setup fails, r is dropped, so the caller's listener is
     * never called. A null r only triggers the connection.
     */
    private void executeWhenReady(final Runnable r) {
        if (billingClient.isReady()) {
            // The billing client is ready.
            if (r != null) {
                r.run();
            }
        } else {
            billingClient.startConnection(new BillingClientStateListener() {

                @Override
                public void onBillingServiceDisconnected() {
                    Log.w("BillingManager", "onBillingServiceDisconnected()");
                }

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    int responseCode = billingResult.getResponseCode();
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        // Reconnected; run the pending request.
                        Log.i("BillingManager", "Reconnect onBillingSetupFinished() response: " + responseCode);
                        if (r != null) {
                            r.run();
                        }
                    }
                    else {
                        // The pending request is discarded at this point and not retried.
                        Log.w("BillingManager", "Reconnect onBillingSetupFinished() error code: " + responseCode);
                    }
                }
            });
        }
    }

    /**
     * Static, so every BillingManager instance shares the same map.
     */
    private static final HashMap<String, List<String>> skusByType = new HashMap<>();
    static {
        // Product ids by sku type
        skusByType.put(BillingClient.SkuType.INAPP, Arrays.asList(
                "com.dallefen.astellme.onedollardonationsku",
                "com.dallefen.astellme.threedollardonationsku",
                "com.dallefen.astellme.fivedollardonationsku",
                "com.dallefen.astellme.tendollardonationsku",
                "com.dallefen.astellme.fifteendollardonationsku",
                "com.dallefen.astellme.twentydollardonationsku"));
        // SUBS has no products, so getSkus(SUBS) returns null, just as it does for a type that is
        // not in the map.
        skusByType.put(BillingClient.SkuType.SUBS, null);
    }

    /**
     * Returns the shared list itself. Arrays.asList is fixed-size, so add or remove on it throws
     * UnsupportedOperationException.
     */
    public List<String> getSkus(final String skuType) {
        return skusByType.get(skuType);
    }

    /**
     * The listener is called on the UI thread, and only if a connection is available.
     */
    public void querySkuDetails(final String skuType, final List<String> skuList, final SkuDetailsResponseListener listener) {
        executeWhenReady(new Runnable() {

            @Override
            public void run() {
                SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                builder.setSkusList(skuList);
                builder.setType(skuType);

                SkuDetailsParams params = builder.build();

                billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(final BillingResult billingResult, final List<SkuDetails> skuDetailsList) {
                        // The library answers on its own thread; the listener shows toasts and views.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSkuDetailsResponse(billingResult, skuDetailsList);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * The SkuDetails should come from querySkuDetails. The outcome of the purchase is not returned
     * here but arrives later in onPurchasesUpdated.
     */
    public void launchBillingFlow(final SkuDetails skuDetails) {
        executeWhenReady(new Runnable() {

            @Override
            public void run() {
                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                builder.setSkuDetails(skuDetails);

                BillingFlowParams params = builder.build();

                // The BillingResult that launchBillingFlow returns is not checked.
                billingClient.launchBillingFlow(activity, params);
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        Log.d("BillingManager", "onPurchasesUpdated() response: " + responseCode);
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null){
            // A single listener serves all the consume calls, and it only logs each result code.
            ConsumeResponseListener listener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult result, String token) {
                    Log.i("consumed", String.valueOf(result.getResponseCode()));
                }
            };
            for (Purchase p : purchases) {
                ConsumeParams.Builder builder = ConsumeParams.newBuilder();
                builder.setPurchaseToken(p.getPurchaseToken());

                ConsumeParams consumeParams = builder.build();

                billingClient.consumeAsync(consumeParams, listener);
            }
            // Shown once per update as soon as the consume requests are sent, before any of them
            // finishes and whatever their results. It is also shown when the list is empty.
            Toast.makeText(activity, "Thank you so much for your donation!", Toast.LENGTH_SHORT).show();
        }
    }

    public boolean isReady() {
        return billingClient.isReady();
    }

    /**
     * The isReady guard means endConnection is only called on a connected client.
     */
    public void endConnection() {
        if (billingClient.isReady()) {
            billingClient.endConnection();
        }
    }

    /**
     * Only meaningful when isSetupFailed returns true; otherwise it returns 0.
     */
    public int getResponseCode() {
        return responseCode;
    }

    public boolean isSetupFailed() {
        return setupFailed;
    }
}
