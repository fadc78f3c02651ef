/* Stand-in for the Play Billing Library 1.x (no registry here serves it): only what AndroidIAPImpl calls. */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Holds only the purchase JSON, its signature and productId; the library's Purchase also gives
 * order ID, purchase token, purchase time and auto-renew state.
 */
public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;

    public Purchase(String originalJson, String signature) throws JSONException {
        mOriginalJson = originalJson;
        mSignature = signature;
        mSku = new JSONObject(originalJson).optString("productId");
    }

    public String getSku() {
        return mSku;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public static class PurchasesResult {
        private final int mResponseCode;
        private final List<Purchase> mPurchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            mResponseCode = responseCode;
            mPurchasesList = purchasesList;
        }

        public int getResponseCode() {
            return mResponseCode;
        }

        public List<Purchase> getPurchasesList() {
            return mPurchasesList;
        }
    }
}
