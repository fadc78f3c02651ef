/*
 * Connects Google Play Billing to the plugin's IIAPHandler callbacks for in-app products, covering
 * setup, product detail queries, purchases and restore. Each public request wraps its work in a
 * Runnable and hands it to executeServiceRequest, which creates and connects a BillingClient when
 * there is none, runs the task at once when connected, or reconnects first. mIsServiceConnected is
 * set by the connection listener and cleared by any task that finds the client not ready, so the
 * next request reconnects. purchaseProductId carries the product from purchase to
 * onPurchasesUpdated, and mPurchases collects signature-verified purchases from both restore and
 * purchase updates.
 */
package com.rennoto.plugin.iap.android;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.rennoto.plugin.iap.IAP;
import com.rennoto.plugin.iap.IIAP;
import com.rennoto.plugin.iap.IIAPHandler;
import com.rennoto.plugin.iap.Product;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Implementing PurchasesUpdatedListener lets createBillingClient register this object, so results
 * of every launched billing flow come back to onPurchasesUpdated.
 */
public class AndroidIAPImpl implements IIAP, PurchasesUpdatedListener {
    // Debug tag, for logging
    public static final String TAG = "AndroidIAPImpl";
    /**
     * Static, so all instances share one key and the most recent constructor call decides which
     * key verifyValidSignature uses.
     */
    private static String BASE_64_ENCODED_PUBLIC_KEY;

    /**
     * Given to the BillingClient builder and cast to Activity when launching a purchase, so
     * purchase needs an Activity here or the cast throws ClassCastException.
     */
    private final Context _context;
    private IIAPHandler _iapHandler;

    // The helper object
    private BillingClient _billingClient;

    // Purchases known from the last query or update
    private final List<Purchase> mPurchases = new ArrayList<>();

    // Flag to identify when the service is successfully connected.
    private boolean mIsServiceConnected;
    // Product of the purchase flow currently in progress
    private String purchaseProductId;

    /**
     * No billing work happens here; the client is created by init or lazily by the first request.
     */
    public AndroidIAPImpl(Context context, String key, IIAPHandler handler) {
        _iapHandler = handler;
        _context = context;
        BASE_64_ENCODED_PUBLIC_KEY = key;
        Log.d(TAG, "Instance created, key: " + key);
    }

    /**
     * Each call builds a new client and replaces the field; setListener(this) routes purchase
     * updates to onPurchasesUpdated.
     */
    private void createBillingClient() {
        _billingClient = BillingClient.newBuilder(_context).setListener(this).build();
    }

    /**
     * The handler hears onInitialized(true) only after an OK setup response; on any other response
     * code nothing in this code calls the handler.
     */
    public void init() {
        // create new Helper instance
        Log.d(TAG, "Starting setup.");
        localInit(new Runnable() {
            @Override
            public void run() {
                // Billing is fully set up.
                Log.d(TAG, "Setup successful. Querying inventory.");
                _iapHandler.onInitialized(true);
            }
        });
    }

    /**
     * The client must exist before startServiceConnection calls startConnection on it, hence this
     * order.
     */
    private void localInit(final Runnable executeOnSuccess) {
        createBillingClient();
        startServiceConnection(executeOnSuccess);
    }

    /**
     * executeOnSuccess runs only on an OK response; for other codes the task does not run and no
     * handler method is called.
     */
    private void startServiceConnection(final Runnable executeOnSuccess) {
        _billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
                Log.d(TAG, "Setup finished. Response code: " + billingResponseCode);

                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    mIsServiceConnected = true;

                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only the flag changes here; the next executeServiceRequest sees it false and
                // reconnects the existing client.
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * Three cases: no client yet creates one via IAP.runOnMainThread, a connected client runs the
     * task directly, and a disconnected client reconnects and runs it on success.
     */
    private void executeServiceRequest(final Runnable runnable) {
        if (_billingClient == null) {
            // No client yet: create one and connect on the main thread
            IAP.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    localInit(runnable);
                }
            });
        } else if (mIsServiceConnected) {
            // Runs synchronously on the calling thread; the task itself still checks isReady
            // before using the client.
            runnable.run();
        } else {
            // Still not finished connected? Then just try to connect again.
            startServiceConnection(runnable);
        }
    }

    public void requestProducts(String[] productIds) {
        Log.d(TAG, "requestProducts("+productIds.toString()+")");
        for (String productId: productIds) {
            Log.d(TAG, "requestProduct: " + productId);
        }

        // Non-OK codes report failure, while an OK code with a non-empty list reports success; an
        // OK code with a null or empty list calls neither handler method.
        SkuDetailsResponseListener listener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                if (responseCode != BillingClient.BillingResponse.OK) {
                    Log.w(TAG, "Unsuccessful query for type: " + BillingClient.SkuType.INAPP +
                            ". Error code: " + responseCode);
                    _iapHandler.onRequestProductsFailure("AndroidIAPImpl request products fails, error code: " + responseCode);
                } else if (skuDetailsList != null && skuDetailsList.size() > 0) {
                    // The array is sized from the list and filled in list order, for example two
                    // SKUs give a two-element array of sku and price pairs.
                    Product[] added = new Product[skuDetailsList.size()];
                    Iterator<SkuDetails> it = skuDetailsList.iterator();
                    int i = 0;
                    while(it.hasNext()) {
                        SkuDetails skuDetails = it.next();
                        Log.i(TAG, "Adding sku: " + skuDetails);
                        added[i] = new Product(skuDetails.getSku(), skuDetails.getPrice());
                        i++;
                    }
                    _iapHandler.onRequestProductsSuccess(added);
                }
            }
        };

        querySkuDetailsAsync(productIds, listener);
    }

    public void purchase(final String productId) {
        Log.d(TAG, "purchase("+productId+")");
        // Stored before the flow starts because the outcome arrives later in onPurchasesUpdated;
        // calling purchase again before then overwrites it.
        purchaseProductId = productId;
        final Runnable launchBillingFlow = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Launching in-app purchase flow.");
                BillingFlowParams billingParams = BillingFlowParams.newBuilder()
                        .setSku(productId)
                        .setType(BillingClient.SkuType.INAPP)
                        .build();

                // Even after executeServiceRequest the client can be gone or not ready; clearing
                // the flag forces a reconnect on the next request.
                if (!mIsServiceConnected || _billingClient == null || !_billingClient.isReady()) {
                    mIsServiceConnected = false;
                    _iapHandler.onPurchaseFailure(purchaseProductId, "AndroidIAPImpl restore fails, native api not ready");
                } else {
                    // The result is not returned here; Play Billing reports it through
                    // onPurchasesUpdated.
                    _billingClient.launchBillingFlow((Activity) _context, billingParams);
                }

            }
        };

        executeServiceRequest(launchBillingFlow);
    }

    public void restore() {
        Log.d(TAG, "restore()");
        // All work, including connection handling and handler callbacks, happens inside
        // queryPurchases.
        queryPurchases();
    }

    public void destroy() {
        Log.d(TAG, "Destroying the manager.");
        // The connection is ended and the field cleared only when the client reports ready;
        // otherwise the client object is kept.
        if (_billingClient != null && _billingClient.isReady()) {
            _billingClient.endConnection();
            _billingClient = null;
        }
    }

    // Queries the details of the given in-app products and passes the result to the listener
    private void querySkuDetailsAsync(final String[] productIds, final SkuDetailsResponseListener listener) {

        final Runnable querySkuDetailsTask = new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                // Arrays.asList gives a fixed-size view, so it is copied into an ArrayList before
                // being set as the SKU list.
                params.setSkusList(new ArrayList<>(Arrays.asList(productIds)))
                        .setType(BillingClient.SkuType.INAPP);

                // Same readiness guard as in purchase, reporting through the product-request
                // failure callback instead.
                if (!mIsServiceConnected || _billingClient == null || !_billingClient.isReady()) {
                    mIsServiceConnected = false;
                    _iapHandler.onRequestProductsFailure("AndroidIAPImpl request products fails, native api not ready");
               } else {
                    // The inner listener only forwards the code and list unchanged to the caller's
                    // listener.
                    _billingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                                    listener.onSkuDetailsResponse(responseCode, skuDetailsList);
                                }
                            });
               }

            }
        };

        executeServiceRequest(querySkuDetailsTask);
    }

    /**
     * Query Google Play Billing for existing purchases.
     */
    private void queryPurchases() {
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                // Same readiness guard, reporting through the restore failure callback and
                // stopping early.
                if (!mIsServiceConnected || _billingClient == null || !_billingClient.isReady()) {
                    mIsServiceConnected = false;
                    _iapHandler.onRestoreFailure("AndroidIAPImpl restore fails, native api not ready");
                    return;
                }

                // queryPurchases returns its result directly, so the rest of this task runs
                // synchronously.
                Purchase.PurchasesResult purchasesResult = _billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                if (purchasesResult.getResponseCode() != BillingClient.BillingResponse.OK) {
                    String error = "Billing client was null or result code ("
                        + purchasesResult.getResponseCode() + ") was bad - quitting";
                    Log.w(TAG, error);
                    _iapHandler.onRestoreFailure(error);
                    return;
                }
                Log.d(TAG, "Query inventory was successful.");
                // Cleared so the restored list reflects only this query; handlePurchase adds back
                // the purchases whose signatures verify.
                mPurchases.clear();
                List<Purchase> purchasesList = purchasesResult.getPurchasesList();
                Iterator<Purchase> it = purchasesList.iterator();
                while(it.hasNext()) {
                    handlePurchase(it.next());
                }

                // For example, three purchases with one bad signature yield a two-element array of
                // SKUs, each with an empty price.
                Product[] restored = new Product[mPurchases.size()];
                int i = 0;
                for (Purchase purchase : mPurchases) {
                    restored[i] = new Product(purchase.getSku(), "");
                    i++;
                }
                _iapHandler.onRestoreSuccess(restored);
            }
        };

        executeServiceRequest(queryToExecute);
    }

    private void handlePurchase(Purchase purchase) {
        // Purchases that fail verification are logged and never reach mPurchases, so they count
        // neither for restore nor for purchase success.
        if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            Log.i(TAG, "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
            return;
        }

        Log.d(TAG, "Got a verified purchase: " + purchase);
        mPurchases.add(purchase);
    }

    /** Verifies that the purchase was signed correctly for this developer's public key */
    private boolean verifyValidSignature(String signedData, String signature) {
        // Refuse to run with the placeholder key
        if (BASE_64_ENCODED_PUBLIC_KEY.contains("CONSTRUCT_YOUR")) {
            // This unchecked exception propagates out of handlePurchase into whichever task or
            // update callback is processing purchases.
            throw new RuntimeException("Please update your app's public key at: BASE_64_ENCODED_PUBLIC_KEY");
        }

        try {
            // An IOException is treated as an invalid signature, so the purchase is skipped rather
            // than failing the whole query.
            return Security.verifyPurchase(BASE_64_ENCODED_PUBLIC_KEY, signedData, signature);
        } catch (IOException e) {
            Log.e(TAG, "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    /**
     * The purchase event is updated. when the billing flow is finished,
     * this method is called and we can find out what purchases have been made.
     *
     * @param resultCode the billing response code
     * @param purchases the list of purchases (can be null in case of {@link BillingClient.BillingResponse#USER_CANCELED}
     *                 or in case of some error)
     */
    @Override
    public void onPurchasesUpdated(int resultCode, @Nullable List<Purchase> purchases) {
        Log.d(TAG, "onPurchasesUpdated("+resultCode+purchases+")");
        // OK and ITEM_ALREADY_OWNED are handled alike: any supplied purchases are verified, then
        // mPurchases is searched for the pending product.
        if (resultCode == BillingClient.BillingResponse.OK || resultCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            }

            Boolean purchased = false;
            // mPurchases also holds entries from earlier restores and updates, and the loop does
            // not stop at a match, so each matching entry triggers onPurchaseSuccess.
            for (Purchase purchase : mPurchases) {
                if (purchase.getSku().equals(purchaseProductId)) {
                    Log.d(TAG, "Purchase success: " + purchaseProductId);
                    _iapHandler.onPurchaseSuccess(new Product(purchaseProductId, ""));
                    purchased = true;
                }
            }

            // For example, ITEM_ALREADY_OWNED with a null list and no earlier record of that SKU
            // ends here with an empty failure message.
            if (!purchased) {
                Log.d(TAG, "Purchase fail: " + purchaseProductId);
                _iapHandler.onPurchaseFailure(purchaseProductId, "");
            }

            // Reset in every branch so a later update with no purchase in progress does not report
            // against a stale product.
            purchaseProductId = null;
        } else if (resultCode == BillingClient.BillingResponse.USER_CANCELED) {
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
            // An update arriving with no purchase in progress calls no handler method.
            if (purchaseProductId != null) {
                Log.d(TAG, "Purchase canceled: " + purchaseProductId);
                _iapHandler.onPurchaseCanceled(purchaseProductId);
            }
            purchaseProductId = null;
        } else {
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + resultCode);
            if (purchaseProductId != null) {
                _iapHandler.onPurchaseFailure(purchaseProductId, "AndroidIAPImpl restore failure, " +
                        "responseCode: " + resultCode);
            }
            purchaseProductId = null;
        }
    }
}
