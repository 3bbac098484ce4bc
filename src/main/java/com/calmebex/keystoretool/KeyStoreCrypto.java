/*
 * Encrypts and decrypts byte arrays with AES. Each call runs on a new thread and returns a
 * FutureTask whose get() yields the bytes or rethrows a failure as ExecutionException. Encryption
 * packs the ciphertext, IV and, on older platforms, the RSA-wrapped key into serialized
 * CompoundedData; decryption unpacks it, recovers the key and decrypts. Derived-alias and
 * plain-alias entry points must be paired, because each one looks up keys by the alias it is
 * given.
 */
package com.calmebex.keystoretool;

import android.util.Log;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class KeyStoreCrypto {
    private static final String LOG_TAG = "KeyStoreEncryption";

    private static FutureTask<byte[]> encryptOnThread(String alias, byte[] input) {
        Callable<byte[]> callable = new Callable<byte[]>() {
            @Override
            public byte[] call() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException {
                if (alias == null || alias.isEmpty()) {
                    throw new IllegalArgumentException("alias must not be null");
                }

                // A null input throws NullPointerException here, surfacing from get(); an empty
                // input returns an empty array without touching any key.
                if (input.length == 0) {
                    return new byte[0];
                }

                // Without keystore support the input is returned as is, and decryption does the
                // same, so the pair still round-trips.
                if (!KeyStoreUtils.isKeyStoreSupported()) {
                    return input;
                }

                SecretKey aesKey = null;
                if (KeyStoreUtils.isMarshmallowOrLater()) {
                    try {
                        // IllegalArgumentException means no AES key, or a key of another type,
                        // exists under alias, so a new keystore key is created under it.
                        aesKey = AesKeyManager.getKeyFromKeyStore(alias);
                    } catch (IllegalArgumentException e) {
                        // Key not found in KeyStore, create a new one
                        aesKey = AesKeyManager.createKeyInKeyStore(alias);
                    }
                } else {
                    // Each encryption here gets its own random key, so the wrapped key must travel
                    // with the ciphertext.
                    aesKey = AesKeyManager.generateSoftwareKey();
                }

                // No IV is passed; the IV the cipher ends up using is read back with getIV and
                // stored, because decryption needs it.
                Cipher aesCipher = KeyStoreUtils.createCipher(Cipher.ENCRYPT_MODE, AesKeyManager.CIPHER_TRANSFORMATION,
                        aesKey, null);

                byte[] resultCipherText = KeyStoreUtils.finishCipherUnchecked(aesCipher, input);

                byte[] aesKeyEncrypted = null;
                if (!KeyStoreUtils.isMarshmallowOrLater()) {
                    aesKeyEncrypted = wrapAesKey(aesKey);
                }

                return packCompoundedData(resultCipherText, aesCipher.getIV(), aesKeyEncrypted);
            }

            private byte[] wrapAesKey(Key aesKey) throws InvalidKeyException {
                KeyPair keyPair = null;
                // A missing RSA pair under alias is generated on first use; the public key then
                // encrypts the raw AES key bytes.
                try {
                    // Get keypair from KeyStore
                    keyPair = RsaKeyManagement.loadKeyPair(alias);
                } catch (IllegalArgumentException e) {
                    // KeyPair alias not found in KeyStore, create a new one
                    keyPair = RsaKeyManagement.generateKeyPair(alias);
                }

                // Encrypt AES key using the RSA public key
                return KeyStoreUtils.encrypt(keyPair.getPublic(), aesKey.getEncoded());
            }

            private byte[] packCompoundedData(byte[] resultCipherText, byte[] iv, byte[] aesKeyEncrypted) throws IOException {
                CompoundedData compound = new CompoundedData();
                compound.setCipherText(resultCipherText);
                compound.setIv(iv);
                compound.setAesKey(aesKeyEncrypted);

                return CompoundedData.serialize(compound);
            }
        };

        // A new thread is started for every call; callers block on get() for the result.
        FutureTask<byte[]> task = new FutureTask<>(callable);
        new Thread(task).start();

        return task;
    }

    public static FutureTask<byte[]> decryptWithDerivedAlias(String alias, byte[] input) {
        // Applies the same alias derivations as encrypt, so data from encrypt(alias, ...) decrypts
        // here with the same alias on either platform path.
        return decryptOnThread(AesKeyManager.getAesAlias(alias), RsaKeyManagement.rsaAlias(alias), input);
    }

    public static FutureTask<byte[]> decryptWithAlias(String alias, byte[] input) {
        // One string serves as both the AES and the RSA alias, matching encryptWithAlias, which
        // passes the same string to both key lookups.
        return decryptOnThread(alias, alias, input);
    }

    public static FutureTask<byte[]> encrypt(String alias, byte[] input)
    {
        // For example, alias "user" becomes "userAes" for the keystore AES key, or
        // rsaAlias("user") for the RSA pair that wraps a software key.
        if (KeyStoreUtils.isMarshmallowOrLater()) {
            return encryptOnThread(AesKeyManager.getAesAlias(alias), input);
        } else {
            return encryptOnThread(RsaKeyManagement.rsaAlias(alias), input);
        }
    }

    public static FutureTask<byte[]> encryptWithAlias(String alias, byte[] input)
    {
        return encryptOnThread(alias, input);
    }

    private static FutureTask<byte[]> decryptOnThread(String aesKeyAlias, String rsaKeyAlias, byte[] input) {
        Callable<byte[]> callable = new Callable<byte[]>() {
            @Override
            public byte[] call() throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
                if (aesKeyAlias == null || aesKeyAlias.isEmpty()) {
                    throw new IllegalArgumentException("AES alias must not be null");
                }

                if (rsaKeyAlias == null || rsaKeyAlias.isEmpty()) {
                    throw new IllegalArgumentException("RSA alias must not be null");
                }

                if (input.length == 0) {
                    return new byte[0];
                }

                if (!KeyStoreUtils.isKeyStoreSupported()) {
                    return input;
                }

                CompoundedData compound = null;
                try {
                    // Malformed or foreign data surfaces as IllegalArgumentException carrying the
                    // parse error's message.
                    compound = CompoundedData.deserialize(input);
                } catch (IOException | ClassNotFoundException e) {
                    Log.e(LOG_TAG, "Invalid input", e);
                    throw new IllegalArgumentException(e.getMessage());
                }

                // Rebuilds the cipher parameters from the IV stored at encryption time.
                IvParameterSpec params = new IvParameterSpec(compound.getIv());

                Key aesKey = unwrapAesKey(compound);

                Cipher aesCipher = KeyStoreUtils.createCipher(Cipher.DECRYPT_MODE, AesKeyManager.CIPHER_TRANSFORMATION, aesKey, params);

                return KeyStoreUtils.finishCipher(aesCipher, compound.getCipherText());
            }

            private Key unwrapAesKey(CompoundedData compound) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
                if (KeyStoreUtils.isMarshmallowOrLater()) {
                    // Unlike encryption, a missing AES key is not created here; the
                    // IllegalArgumentException from getKeyFromKeyStore propagates.
                    return AesKeyManager.getKeyFromKeyStore(aesKeyAlias);
                } else {
                    // Unlike encryption, no pair is generated here; the private key unwraps the
                    // AES key stored in the data.
                    KeyPair keyPair = RsaKeyManagement.loadKeyPair(rsaKeyAlias);

                    // Decrypt AES key using the RSA private key
                    byte[] aesKeyBytes = KeyStoreUtils.decrypt(keyPair.getPrivate(), compound.getAesKey());

                    return new SecretKeySpec(aesKeyBytes, "AES");
                }
            }
        };

        FutureTask<byte[]> task = new FutureTask<>(callable);
        new Thread(task).start();

        return task;
    }
}
