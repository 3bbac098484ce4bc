/*
 * Creates and looks up AES keys for KeyStoreCrypto. When isMarshmallowOrLater is true, keys are
 * 256-bit AES keys generated into the Android keystore under an alias, and getKeyFromKeyStore
 * fetches them back. Otherwise both keystore methods refuse to run, and generateSoftwareKey
 * supplies a random 128-bit key held only in memory.
 */
package com.calmebex.keystoretool;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Objects;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

final class AesKeyManager {
    /**
     * KeyStoreCrypto uses this for both directions; it matches the CBC mode and PKCS7 padding the
     * keystore keys are authorized for.
     */
    public static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS7Padding";

    private static final String LOG_TAG = "AesKeyManagement";
    private static final String ALIAS_SUFFIX = "Aes";
    /**
     * Keystore keys use 256 bits; software keys use 128 bits, which generateSoftwareKey turns into
     * 128 / 8 = 16 random bytes.
     */
    private static final int AES_KEY_SIZE = 256;
    private static final int SHORT_KEY_SIZE = 128;

    public AesKeyManager() {
        // Doing nothing on purpose
    }

    public static SecretKey createKeyInKeyStore(String alias) {
        if (!KeyStoreUtils.isMarshmallowOrLater()) {
            throw new UnsupportedOperationException();
        }

        KeyGenerator keyGenerator = null;
        try {
            // A missing AndroidKeyStore provider falls back to the default AES generator below;
            // other failures are wrapped in RuntimeException, so callers need not declare them.
            keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        } catch (NoSuchAlgorithmException e) {
            Log.e(LOG_TAG, "Exception should not happen", e);
            // Should not happen
            throw new RuntimeException(e);
        } catch (NoSuchProviderException e) {
            Log.w(LOG_TAG, "AndroidKeyStore provider does not exist, try default one", e);
            try {
                keyGenerator = KeyGenerator.getInstance("AES");
            } catch (NoSuchAlgorithmException e1) {
                Log.e(LOG_TAG,  "Exception should not happen", e1);
                // Should not happen
                throw new RuntimeException(e1);
            }
        }

        // Authorizes the key only for encryption and decryption in CBC mode with PKCS7 padding,
        // matching CIPHER_TRANSFORMATION.
        KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(AES_KEY_SIZE)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .build();

        try {
            keyGenerator.init(keyGenParameterSpec);
        } catch (InvalidAlgorithmParameterException e) {
            Log.e(LOG_TAG, "Exception should not happen", e);
            // Should not happen
            throw new RuntimeException(e);
        }

        // With the AndroidKeyStore provider, generating the key also stores it under alias, so a
        // later getKeyFromKeyStore call with that alias finds it.
        return keyGenerator.generateKey();
    }

    public static SecretKey getKeyFromKeyStore(String alias) {
        // Checks run in this order: null, empty, platform, keystore load, alias presence, key
        // type. IllegalArgumentException covers both a missing alias and a non-secret key under
        // it, and KeyStoreCrypto treats either as a cue to create a new key.
        Objects.requireNonNull(alias, "alias must not be null");

        if (alias.isEmpty()) {
            throw new IllegalArgumentException("alias must not be empty");
        }

        if (!KeyStoreUtils.isMarshmallowOrLater()) {
            throw new UnsupportedOperationException();
        }

        KeyStore keyStore = null;
        try {
            keyStore = KeyStoreUtils.loadKeyStore();
        } catch (IOException | CertificateException e) {
            Log.w(LOG_TAG, "Cannot load KeyStore", e);
            throw new RuntimeException(e);
        }

        if (!KeyStoreUtils.containsAlias(keyStore, alias)) {
            String msg = "AES key with alias " + alias + " does not exist";
            Log.e(LOG_TAG, msg);
            throw new IllegalArgumentException(msg);
        }

        Key key = null;
        try {
            key = keyStore.getKey(alias, null);
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
            Log.e(LOG_TAG, "Exception should not happen", e);

            // Should not happen
            throw new RuntimeException(e);
        }

        if (!(key instanceof SecretKey)) {
            String msg = "A different type of key exists with same alias " + alias;
            Log.e(LOG_TAG, msg);
            throw new IllegalArgumentException(msg);
        }

        return (SecretKey) key;
    }

    public static SecretKey generateSoftwareKey() {
        SecureRandom rng = new SecureRandom();
        byte[] keyBytes = new byte[SHORT_KEY_SIZE / Byte.SIZE];
        rng.nextBytes(keyBytes);

        // The key is not stored; KeyStoreCrypto wraps it with RSA and keeps the wrapped bytes in
        // CompoundedData.
        return new SecretKeySpec(keyBytes, "AES");
    }

    public static String getAesAlias(String alias) {
        // For example, alias "user" becomes "userAes".
        return alias + ALIAS_SUFFIX;
    }
}
