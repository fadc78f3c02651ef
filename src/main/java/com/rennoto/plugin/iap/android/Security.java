/*
 * Verifies purchase signatures: verifyPurchase rejects empty input, then generatePublicKey turns
 * the base64 X.509 key into an RSA key, and a SHA1withRSA check runs over the UTF-8 bytes of the
 * signed data. A key that can't be built reaches the caller as an IOException, while a signature
 * that fails or can't be decoded only gives false.
 */
package com.rennoto.plugin.iap.android;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the signature that Google Play puts on purchase data.
 */
public class Security {
    private static final String TAG = "Security";

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * Answers whether signature (base64) is a valid SHA1withRSA signature of signedData under the
     * base64 X.509 RSA public key. An empty value or a signature that doesn't decode is false.
     *
     * @throws IOException if the key can't be decoded into an RSA public key
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature)
            throws IOException {
        // TextUtils.isEmpty is true for null as well as for empty text, so null inputs return
        // false instead of throwing.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey)
                || TextUtils.isEmpty(signature)) {
            Log.w(TAG, "Purchase verification failed: missing data.");
            return false;
        }

        // This call sits outside the try, so a bad key reaches the caller as an IOException
        // instead of becoming false.
        PublicKey key = generatePublicKey(base64PublicKey);
        try {
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            // Base64.decode throws IllegalArgumentException on malformed text, and the catch below
            // turns that into false.
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            Log.w(TAG, "Signature verification failed: " + e);
            return false;
        }
    }

    private static PublicKey generatePublicKey(String encodedPublicKey) throws IOException {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            // An X.509 key of another algorithm, such as EC, fails here with
            // InvalidKeySpecException, which is wrapped below with its cause kept.
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new IOException("Invalid key specification: " + e, e);
        }
    }
}
