/*
 * Declares the plug-in's jobs; none returns a result, and each answer comes later as an
 * IIAPHandler callback.
 */
package com.rennoto.plugin.iap;

/**
 * The in-app purchase plug-in. Every outcome is reported through the IIAPHandler it was made with.
 */
public interface IIAP {
    void init();

    void requestProducts(String[] productIds);

    void purchase(String productId);

    void restore();

    void destroy();
}
