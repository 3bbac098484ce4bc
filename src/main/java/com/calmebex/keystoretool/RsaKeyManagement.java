/*
 * Creates and reads RSA key pairs held in the Android key store under a caller-supplied alias.
 * generateKeyPair builds a legacy KeyPairGeneratorSpec and asks the key store provider to generate
 * the pair. loadKeyPair reopens the store through KeyStoreUtils, checks the alias, and rebuilds
 * the pair from the stored private key and the public key of its certificate. rsaAlias derives the
 * alias KeyStoreUtils uses for a service's RSA key, and transformation fixes the cipher mode and
 * padding used by KeyStoreUtils.encrypt and decrypt.
 */
package com.calmebex.keystoretool;

import android.content.ContextWrapper;
import android.security.KeyPairGeneratorSpec;
import android.util.Log;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.Objects;

import javax.security.auth.x500.X500Principal;

/**
 * Rsa 密钥对的生成与读取
 */
final class RsaKeyManagement {
    /**
     * ECB is the JCA name for single-block RSA, and PKCS#1 v1.5 padding limits each plaintext to
     * the key size in bytes minus 11.
     */
    public final static String transformation = "RSA/ECB/PKCS1Padding";
    private static final String logTag = "RsaKeyManagement";
    private final static String rsaSuffix = "Rsa";

    public RsaKeyManagement() {
    }

    /**
     * Appends the suffix with no separator, so "svc" becomes "svcRsa"; a null alias yields
     * "nullRsa" through string concatenation.
     */
    public static String rsaAlias(String alias) {
        return alias + rsaSuffix;
    }

    /**
     * 在 AndroidKeyStore 中以给定别名生成 Rsa 密钥对
     *
     * @return KeyPair
     */
    public static KeyPair generateKeyPair(String alias) {
        if (!KeyStoreUtils.isKeyStoreSupported()) {
            throw new UnsupportedOperationException();
        }
        // Certificate validity runs from now until 200 years later, so the self-signed certificate
        // attached to the pair does not expire in practice.
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 200);
        // Subject and serial number are fixed, so every generated pair carries the same
        // certificate identity and only the alias tells entries apart.
        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(new ContextWrapper(null))
                .setAlias(alias)
                .setSubject(new X500Principal("CN=CoreSDK, O=CoreSDK, OU=CoreSDK"))
                .setSerialNumber(BigInteger.valueOf(86409882))
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();

        KeyPairGenerator generator;
        try {
            // Naming the key store as provider makes the generated pair persist in the store under
            // the spec's alias.
            generator = KeyPairGenerator.getInstance("RSA", KeyStoreUtils.keyStoreType);
        } catch (NoSuchAlgorithmException e) {
            Log.e(logTag, "Exception should not happen", e);
            // shouldn't happen
            throw new RuntimeException(e);
        } catch (NoSuchProviderException e) {
            // Falls back to the default RSA provider when the key store provider is absent; a
            // NoSuchAlgorithmException from either lookup is treated as impossible.
            try {
                // in case keystore is not available
                generator = KeyPairGenerator.getInstance("RSA");
            } catch (NoSuchAlgorithmException e2) {
                Log.e(logTag, "Exception should not happen", e2);
                // shouldn't happen
                throw new RuntimeException(e2);
            }
        }
        try {
            generator.initialize(spec);
        } catch (InvalidAlgorithmParameterException e) {
            Log.e(logTag, "KeyPairGeneratorSpec error", e);
            // shouldn't happen
            throw new RuntimeException(e);
        }
        // With the key store provider, generation also stores the pair under the alias, which
        // loadKeyPair can later read back.
        return generator.generateKeyPair();
    }

    //读取已存在的密钥
    public static KeyPair loadKeyPair(String alias) {
        // The alias is validated before any platform check: null gives a NullPointerException and
        // empty gives an IllegalArgumentException.
        Objects.requireNonNull(alias, "alias must not be null");
        if (alias.isEmpty()) {
            throw new IllegalArgumentException("alias must not be empty");
        }
        if (!KeyStoreUtils.isKeyStoreSupported()) {
            throw new UnsupportedOperationException();
        }
        KeyStore keyStore;
        try {
            keyStore = KeyStoreUtils.loadKeyStore();
        } catch (IOException e) {
            Log.w(logTag, "Cannot load KeyStore", e);
            throw new RuntimeException(e);
        } catch (CertificateException e) {
            Log.w(logTag, "Cannot load KeyStore", e);
            throw new RuntimeException(e);
        }

        // A missing alias is treated as a caller error and reported as an IllegalArgumentException
        // instead of returning null.
        if (!KeyStoreUtils.containsAlias(keyStore, alias)) {
            final String msg = "RSA key with alias " + alias + " does not exist";
            Log.e(logTag, msg);
            throw new IllegalArgumentException(msg);
        }
        PrivateKey privateKey;
        try {
            // Retrieve the entry from the keystore.
            Key key = keyStore.getKey(alias, null);
            // getKey is called with a null password; a secret key stored under this alias fails
            // the instanceof check and takes the else branch.
            if (key instanceof PrivateKey) {
                privateKey = (PrivateKey) key;
            } else {
                final String msg = "A different type of key exists with same alias " + alias;
                Log.e(logTag, msg);
                throw new IllegalArgumentException(msg);
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e(logTag, "Exception should not happen", e);
            // shouldn't happen
            throw new RuntimeException(e);
        } catch (KeyStoreException e) {
            Log.e(logTag, "Exception should not happen", e);
            // shouldn't happen
            throw new RuntimeException(e);
        } catch (UnrecoverableEntryException e) {
            Log.e(logTag, "Exception should not happen", e);
            // shouldn't happen
            throw new RuntimeException(e);
        }
        try {
            // The public key is not stored separately but read from the certificate saved with the
            // entry.
            final PublicKey publicKey = keyStore.getCertificate(alias).getPublicKey();
            return new KeyPair(publicKey, privateKey);
        } catch (KeyStoreException e) {
            Log.e(logTag, "Exception should not happen", e);
            // shouldn't happen
            throw new RuntimeException(e);
        }
    }

}
