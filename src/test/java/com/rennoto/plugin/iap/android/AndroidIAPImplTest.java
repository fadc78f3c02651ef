/*
 * Checks AndroidIAPImpl end to end against the BillingClient in the stubs folder, recording each
 * IIAPHandler callback as a text line in calls and comparing those lines. Work posted to the main
 * looper waits until idle() runs it, so each test decides whether a posted update has arrived yet.
 * Purchases are signed with a per-test RSA key, which exercises Security as well.
 */
package com.rennoto.plugin.iap.android;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.rennoto.plugin.iap.IIAPHandler;
import com.rennoto.plugin.iap.Product;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AndroidIAPImplTest {
    /**
     * Purchase.getSku reads productId, remove_ads, from this text; tests sign either this text or
     * other data so that the signature matches or not.
     */
    private static final String JSON = "{\"productId\":\"remove_ads\",\"orderId\":\"1\"}";

    /**
     * Each handler callback adds one line here, in call order; in tests that call init first,
     * index 0 is "onInitialized true".
     */
    private final List<String> calls = new ArrayList<>();
    private Activity activity;
    private KeyPair keys;

    /**
     * A fresh 1024-bit RSA pair is made for each test; publicKey() and sign() both use it, so a
     * signature verifies only under that test's key.
     */
    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
    }

    @Test
    public void initReportsSuccess() {
        // No idle() is needed, because the BillingClient from the stubs folder answers
        // startConnection synchronously.
        newIAP(publicKey()).init();
        assertEquals(Arrays.asList("onInitialized true"), calls);
    }

    @Test
    public void requestProductsAnswersCatalogueProductsInOrderAsked() {
        AndroidIAPImpl iap = newIAP(publicKey());
        iap.init();
        // The test expects the unknown id to be dropped and the others to keep the order asked,
        // with prices from the billing catalogue.
        iap.requestProducts(new String[] {"premium_tunes", "no_such", "remove_ads"});
        assertEquals("onRequestProductsSuccess premium_tunes=$4.99 remove_ads=$1.99", calls.get(1));
    }

    @Test
    public void purchaseIsCanceledForCatalogueIdAndFailsForUnknownId() {
        AndroidIAPImpl iap = newIAP(publicKey());
        iap.init();
        // A catalogue id gets USER_CANCELED and an unknown id gets ITEM_UNAVAILABLE, code 4, both
        // posted; each idle() delivers its update before the next purchase.
        iap.purchase("remove_ads");
        idle();
        iap.purchase("no_such");
        idle();
        assertEquals(Arrays.asList("onInitialized true", "onPurchaseCanceled remove_ads",
                "onPurchaseFailure no_such AndroidIAPImpl restore failure, responseCode: 4"), calls);
    }

    @Test
    public void restoreReportsNoProducts() {
        AndroidIAPImpl iap = newIAP(publicKey());
        iap.init();
        // queryPurchases yields OK with an empty list, so nothing follows the callback name.
        iap.restore();
        assertEquals("onRestoreSuccess", calls.get(1));
    }

    @Test
    public void requestAfterDestroyBuildsNewClientOnMainThread() {
        AndroidIAPImpl iap = newIAP(publicKey());
        iap.init();
        iap.destroy();
        // After destroy, nothing is recorded until idle() runs the posted work, and index 1 holds
        // the products rather than a second onInitialized.
        iap.requestProducts(new String[] {"coins_100"});
        assertEquals(1, calls.size());
        idle();
        assertEquals("onRequestProductsSuccess coins_100=$0.99", calls.get(1));
    }

    @Test
    public void signedPurchaseSucceedsAndLaterCancelCallsNothing() throws Exception {
        buyRemoveAds(publicKey(), JSON);
        idle(); // the stand-in's USER_CANCELED, with no purchase pending
        assertEquals(Arrays.asList("onInitialized true", "onPurchaseSuccess remove_ads"), calls);
    }

    @Test
    public void purchaseWithBadSignatureFails() throws Exception {
        // The signature covers "{}" while the purchase carries JSON, so verification gives false
        // and a failure is reported instead of a success.
        buyRemoveAds(publicKey(), "{}");
        assertEquals("onPurchaseFailure remove_ads ", calls.get(1));
    }

    @Test
    public void placeholderKeyThrowsWhenPurchaseIsChecked() {
        // Security can't build a key from this string; the test expects the failure to escape
        // buyRemoveAds as a RuntimeException rather than arrive as a callback.
        assertThrows(RuntimeException.class, () -> buyRemoveAds("CONSTRUCT_YOUR_KEY", JSON));
    }

    @Test
    public void verifyPurchaseChecksSignatureAndKey() throws Exception {
        assertTrue(Security.verifyPurchase(publicKey(), JSON, sign(JSON)));
        // Replacing "1" with "2" changes only the orderId, and that alone makes the signature
        // fail.
        assertFalse(Security.verifyPurchase(publicKey(), JSON.replace("1", "2"), sign(JSON)));
        assertFalse(Security.verifyPurchase(publicKey(), JSON, ""));
        // An EC key is valid X.509 but not RSA, so the RSA KeyFactory rejects it and
        // verifyPurchase throws IOException instead of returning false.
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
        String ecKey = Base64.getEncoder().encodeToString(ec.generateKeyPair().getPublic().getEncoded());
        assertThrows(IOException.class, () -> Security.verifyPurchase(ecKey, JSON, sign(JSON)));
    }

    private AndroidIAPImpl newIAP(String key) {
        return new AndroidIAPImpl(activity, key, new IIAPHandler() {
            public void onInitialized(boolean success) { calls.add("onInitialized " + success); }
            public void onRequestProductsSuccess(Product[] products) { calls.add("onRequestProductsSuccess" + list(products)); }
            public void onRequestProductsFailure(String error) { calls.add("onRequestProductsFailure " + error); }
            public void onPurchaseSuccess(Product product) { calls.add("onPurchaseSuccess " + product.getId()); }
            // A purchase failure is written as the id, a space, then the error text, so an empty
            // error leaves a trailing space.
            public void onPurchaseFailure(String productId, String error) { calls.add("onPurchaseFailure " + productId + " " + error); }
            public void onPurchaseCanceled(String productId) { calls.add("onPurchaseCanceled " + productId); }
            public void onRestoreSuccess(Product[] products) { calls.add("onRestoreSuccess" + list(products)); }
            public void onRestoreFailure(String error) { calls.add("onRestoreFailure " + error); }
        });
    }

    /** Buys remove_ads, then hands onPurchasesUpdated an OK purchase of it whose signature is of signedData. */
    private void buyRemoveAds(String key, String signedData) throws Exception {
        AndroidIAPImpl iap = newIAP(key);
        iap.init();
        iap.purchase("remove_ads");
        // This update is delivered directly and synchronously, so the OK purchase arrives while
        // the purchase started above is still pending, ahead of the USER_CANCELED that
        // launchBillingFlow posted.
        iap.onPurchasesUpdated(BillingClient.BillingResponse.OK,
                Collections.singletonList(new Purchase(JSON, sign(signedData))));
    }

    private static String list(Product[] products) {
        StringBuilder text = new StringBuilder();
        for (Product p : products) {
            text.append(" ").append(p.getId()).append("=").append(p.getPrice());
        }
        return text.toString();
    }

    private String publicKey() {
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    /**
     * Matches Security's check: a SHA1withRSA signature over the UTF-8 bytes, base64-encoded.
     */
    private String sign(String data) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
