/* Stand-in for the Play Billing Library 1.x (no registry here serves it): only what AndroidIAPImpl calls. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Sells from a catalogue of "product id=price" lines in the file named by the system property
 * billing.catalog (stubs/catalog.properties by default). Nothing is ever paid: the purchase flow
 * ends in USER_CANCELED for a catalogue id and ITEM_UNAVAILABLE for any other.
 */
public class BillingClient {
    public interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_ALREADY_OWNED = 7;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    private final PurchasesUpdatedListener mListener;
    private final Properties mCatalog = catalog();
    private boolean mReady;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        // This calls back at once on the caller's thread; the Play Billing Library connects to the
        // Play Store service and reports setup later.
        mReady = true;
        listener.onBillingSetupFinished(BillingResponse.OK);
    }

    public void endConnection() {
        mReady = false;
    }

    public boolean isReady() {
        return mReady;
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No purchase screen opens and no purchase is ever made; the library's flow lets the user
        // pay and hands the bought Purchase to the listener.
        final int responseCode = mCatalog.containsKey(params.mSku)
                ? BillingResponse.OK : BillingResponse.ITEM_UNAVAILABLE;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mListener.onPurchasesUpdated(responseCode == BillingResponse.OK
                        ? BillingResponse.USER_CANCELED : responseCode, null);
            }
        });
        return responseCode;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.mSkusList) {
            if (mCatalog.containsKey(sku)) {
                details.add(new SkuDetails(sku, mCatalog.getProperty(sku)));
            }
        }
        listener.onSkuDetailsResponse(BillingResponse.OK, details);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        // This list is always empty; the library's version lists the user's owned in-app
        // purchases.
        return new Purchase.PurchasesResult(BillingResponse.OK, Collections.<Purchase>emptyList());
    }

    private static Properties catalog() {
        Properties catalog = new Properties();
        try (InputStream in = new FileInputStream(
                System.getProperty("billing.catalog", "stubs/catalog.properties"))) {
            catalog.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Can't read the billing catalogue", e);
        }
        return catalog;
    }
}
