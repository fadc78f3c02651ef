/* Stand-in for the Play Billing Library 1.x (no registry here serves it): only what AndroidIAPImpl calls. */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int billingResponseCode);

    void onBillingServiceDisconnected();
}
