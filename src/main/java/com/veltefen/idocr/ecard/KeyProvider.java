package com.veltefen.idocr.ecard;

/**
 * The app's keys for the vendor's licence check. The integrating app hands them in; the SDK
 * holds none of its own.
 */
public class KeyProvider {

    private static String publicKey;
    private static String secretKey;

    public static void setKeys(String publicKey, String secretKey) {
        KeyProvider.publicKey = publicKey;
        KeyProvider.secretKey = secretKey;
    }

    public static String getPublicKey() {
        return publicKey;
    }

    public static String getSecretKey() {
        return secretKey;
    }
}
