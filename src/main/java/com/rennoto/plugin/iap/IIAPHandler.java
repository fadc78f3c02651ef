/*
 * Receives each IIAP outcome: every job has a success callback and a failure callback with error
 * text, a purchase can also be canceled, and purchase failures and cancels name the product id.
 */
package com.rennoto.plugin.iap;

/**
 * Callbacks of an IIAP, implemented by the app that uses the plug-in.
 */
public interface IIAPHandler {
    void onInitialized(boolean success);

    void onRequestProductsSuccess(Product[] products);

    void onRequestProductsFailure(String error);

    void onPurchaseSuccess(Product product);

    void onPurchaseFailure(String productId, String error);

    void onPurchaseCanceled(String productId);

    void onRestoreSuccess(Product[] products);

    void onRestoreFailure(String error);
}
