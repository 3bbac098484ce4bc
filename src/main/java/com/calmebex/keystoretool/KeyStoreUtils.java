/*
 * Static helpers around the Android key store ("AndroidKeyStore") and javax.crypto Cipher. They
 * load the store, test and delete aliases, and build and run RSA ciphers with the transformation
 * held by RsaKeyManagement. Checked exceptions treated as impossible are logged and rethrown as
 * RuntimeException, so callers mostly see unchecked failures. A key name counts as present if the
 * plain name or either of its AES or RSA derived aliases exists. hasKeyAsync builds on that check
 * and, when nothing is found, generates the missing keys on a background thread, while
 * loadKeyStore refuses to run below API 18.
 */
package com.calmebex.keystoretool;

import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public final class KeyStoreUtils {
    /**
     * Used both as the key store type here and as the provider name when RsaKeyManagement
     * generates key pairs.
     */
    public final static String keyStoreType = "AndroidKeyStore";
    private static final String logTag = "Utilities";

    /**
     * API 18 is the lowest level at which this code uses the key store; loadKeyStore,
     * deleteAllEntries and RSA generation throw UnsupportedOperationException below it.
     */
    public static boolean isKeyStoreSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * Gates AES key creation in hasKeyAsync, so below API 23 the AES step is skipped.
     */
    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * wrap Cipher#doFinal and transform checked exceptions to runtime exception
     */
    public static byte[] finishCipherUnchecked(Cipher cipher, byte[] input) {
        byte[] output;
        try {
            output = cipher.doFinal(input);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            Log.e(logTag, "Exception should not happen", e);
            // shouldn't happen
            throw new RuntimeException(e);
        }
        return output;
    }

    /**
     * Unlike finishCipherUnchecked, any exception from doFinal, runtime ones included, becomes an
     * IllegalArgumentException whose message assumes the key came from a different alias than the
     * one used to encrypt.
     */
    public static byte[] finishCipher(Cipher cipher, byte[] input) {
        byte[] output;
        try {
            output = cipher.doFinal(input);
        } catch (Exception e) {
            Log.e(logTag, "different alias from the one used in encryption", e);
            throw new IllegalArgumentException("different alias from the one used in encryption " + e);
        }
        return output;
    }

    /**
     * Performs one-shot RSA encryption with the fixed transformation and no parameter spec; only
     * an InvalidKeyException from init reaches the caller, and every other checked failure becomes
     * a RuntimeException.
     */
    public static byte[] encrypt(PublicKey publicKey, byte[] input) throws InvalidKeyException {
        Cipher cipher;
        try {
            cipher = createCipher(Cipher.ENCRYPT_MODE, RsaKeyManagement.transformation, publicKey, null);
        } catch (InvalidAlgorithmParameterException e) {
            Log.e(logTag, "Exception should not happen", e);
            // shouldn't happen
            throw new RuntimeException(e);
        }
        try {
            return cipher.doFinal(input);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            Log.e(logTag, "Exception should not happen", e);
            // shouldn't happen
            throw new RuntimeException(e);
        }
    }

    public static byte[] decrypt(PrivateKey key, byte[] input)
            throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        // Empty ciphertext short-circuits to an empty result without touching the key or creating
        // a cipher.
        if (input.length == 0) {
            return new byte[0];
        }

        Cipher cipher;
        try {
            cipher = createCipher(Cipher.DECRYPT_MODE, RsaKeyManagement.transformation, key, null);
        } catch (InvalidAlgorithmParameterException e) {
            Log.e(logTag, "Exception should not happen", e);
            // shouldn't happen
            throw new RuntimeException(e);
        }
        // Padding and block-size errors propagate here as checked exceptions, whereas encrypt
        // wraps them.
        return cipher.doFinal(input);
    }

    public static Cipher createCipher(int encryptMode, String transformation, Key key, AlgorithmParameterSpec spec)
            throws InvalidAlgorithmParameterException, InvalidKeyException {
        Cipher cipher;
        try {
            cipher = Cipher.getInstance(transformation);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            Log.e(logTag, "Exception should not happen", e);
            // shouldn't happen
            throw new RuntimeException(e);
        }

        // A null spec selects the two-argument init, letting the provider choose its own
        // parameters; a non-null spec is passed through unchanged.
        if (spec == null) {
            cipher.init(encryptMode, key);
        } else {
            cipher.init(encryptMode, key, spec);
        }
        return cipher;
    }

    /**
     * The store raises KeyStoreException if it was not loaded, and that case is rethrown
     * unchecked; stores from loadKeyStore are already loaded.
     */
    public static boolean containsAlias(KeyStore keyStore, String alias) {
        try {
            return keyStore.containsAlias(alias);
        } catch (KeyStoreException e) {
            Log.e(logTag, "Exception should not happen", e);
            // shouldn't happen
            throw new RuntimeException(e);
        }
    }

    public static KeyStore loadKeyStore() throws IOException, CertificateException {
        if (!isKeyStoreSupported()) {
            throw new UnsupportedOperationException();
        }
        KeyStore keyStore;
        try {
            keyStore = KeyStore.getInstance(keyStoreType);
        } catch (KeyStoreException e) {
            Log.e(logTag, "Exception should not happen", e);
            // shouldn't happen
            throw new RuntimeException(e);
        }
        try {
            // To read/write entries from the keystore, the keystore must first be loaded.
            keyStore.load(null);
        } catch (NoSuchAlgorithmException e) {
            Log.e(logTag, "Exception should not happen", e);
            // shouldn't happen
            throw new RuntimeException(e);
        }
        return keyStore;
    }

    /**
     * Loads a fresh store on each call, and I/O or certificate failures while loading are rethrown
     * unchecked.
     */
    public static boolean hasKey(String alias) {
        KeyStore keyStore;
        try {
            keyStore = loadKeyStore();
        } catch (IOException e) {
            Log.w(logTag, "Cannot load KeyStore", e);
            throw new RuntimeException(e);
        } catch (CertificateException e) {
            Log.w(logTag, "Cannot load KeyStore", e);
            throw new RuntimeException(e);
        }

        // Stops at the first match, so the name counts as present if any one of the three aliases
        // exists; for example, for name "svc" the RSA alias checked is "svcRsa".
        return containsAlias(keyStore, alias)
                || containsAlias(keyStore, AesKeyManager.getAesAlias(alias))
                || containsAlias(keyStore, RsaKeyManagement.rsaAlias(alias));
    }

    /**
     * The returned task is already running on a new thread. get() blocks for the result, and a
     * RuntimeException from hasKey or from key generation surfaces from get() as an
     * ExecutionException.
     */
    public static FutureTask<Boolean> hasKeyAsync(String service) {
        FutureTask<Boolean> task = new FutureTask<>(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if (hasKey(service)) {
                    return true;
                } else {
                    // Starts true so that below API 23, where no AES key is created, the result
                    // depends only on RSA generation.
                    boolean hasAes = true;
                    if (isMarshmallowOrLater()) {
                        hasAes = AesKeyManager.createKeyInKeyStore(AesKeyManager.getAesAlias(service)) != null;
                    }
                    boolean hasRsa = RsaKeyManagement.generateKeyPair(RsaKeyManagement.rsaAlias(service)) != null;
                    return hasAes && hasRsa;
                }
            }
        });
        new Thread(task).start();
        return task;
    }

    /**
     * Removes every alias in the Android key store, not just the ones this code derives.
     */
    public static void deleteAllEntries() throws IOException, CertificateException {
        if (!isKeyStoreSupported()) {
            throw new UnsupportedOperationException();
        }
        KeyStore keyStore = loadKeyStore();
        try {
            for (Enumeration<String> e = keyStore.aliases(); e.hasMoreElements(); ) {
                String nextAlias = e.nextElement();
                keyStore.deleteEntry(nextAlias);
            }
        } catch (KeyStoreException e) {
            Log.e(logTag, "Exception should not happen", e);
            // shouldn't happen
            throw new RuntimeException(e);
        }
    }
}
