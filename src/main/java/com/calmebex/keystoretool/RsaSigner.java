/*
 * Signs data and verifies signatures with SHA1withRSA, using RSA key pairs held in the keystore.
 * Each call runs on a new thread and returns a FutureTask. Signing loads the pair under the alias
 * or generates one on first use, while verification reads the certificate stored under the alias
 * and never creates keys. The derived-alias methods pass the alias through rsaAlias first, so
 * signing and verifying must use the same kind of entry point.
 */
package com.calmebex.keystoretool;

import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class RsaSigner {
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
    /**
     * Length of the zero-filled array that signing returns when the keystore is unsupported.
     */
    private static final int SIGNATURE_LENGTH = 256;

    public RsaSigner() {
        // Doing nothing on purpose
    }

    private static FutureTask<byte[]> signOnThread(String alias, byte[] data) {
        Callable<byte[]> callable = new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                if (alias == null) {
                    throw new IllegalArgumentException("alias should not be null");
                }

                if (data == null) {
                    throw new IllegalArgumentException("data should not be null");
                }

                // Without keystore support the result is 256 zero bytes rather than a signature,
                // and verification returns false in that case, so such output never verifies.
                if (!KeyStoreUtils.isKeyStoreSupported()) {
                    return new byte[SIGNATURE_LENGTH];
                }

                KeyPair keyPair = null;
                try {
                    keyPair = RsaKeyManagement.loadKeyPair(alias);
                } catch (IllegalArgumentException ignore) {
                    // Any IllegalArgumentException from loading is taken as a missing pair, and a
                    // new one is generated under alias.
                    keyPair = RsaKeyManagement.generateKeyPair(alias);
                }

                Signature signatureObj = Signature.getInstance(SIGNATURE_ALGORITHM);
                signatureObj.initSign(keyPair.getPrivate());

                signatureObj.update(data);
                return signatureObj.sign();
            }
        };

        FutureTask<byte[]> task = new FutureTask<>(callable);
        new Thread(task).start();

        return task;
    }

    public static FutureTask<byte[]> signWithDerivedAlias(String alias, byte[] data) {
        return signOnThread(RsaKeyManagement.rsaAlias(alias), data);
    }

    public static FutureTask<byte[]> signWithAlias(String alias, byte[] data) {
        return signOnThread(alias, data);
    }

    public static FutureTask<Boolean> verifyWithDerivedAlias(String alias, byte[] data, byte[] signature) {
        return verifyOnThread(RsaKeyManagement.rsaAlias(alias), data, signature);
    }

    public static FutureTask<Boolean> verifyWithAlias(String alias, byte[] data, byte[] signature) {
        return verifyOnThread(alias, data, signature);
    }

    private static FutureTask<Boolean> verifyOnThread(String alias, byte[] data, byte[] signature) {
        Callable<Boolean> callable = new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                if (alias == null) {
                    throw new IllegalArgumentException("alias should not be null");
                }

                if (data == null) {
                    throw new IllegalArgumentException("data should not be null");
                }

                if (!KeyStoreUtils.isKeyStoreSupported()) {
                    return false;
                }

                // The public key comes from the stored certificate, so an alias with no entry
                // gives false instead of an exception.
                KeyStore keyStore = KeyStoreUtils.loadKeyStore();

                Certificate cert = keyStore.getCertificate(alias);
                if (cert == null) {
                    return false;
                }

                Signature signatureObj = Signature.getInstance(SIGNATURE_ALGORITHM);
                signatureObj.initVerify(cert);

                signatureObj.update(data);
                return signatureObj.verify(signature);
            }
        };

        FutureTask<Boolean> task = new FutureTask<>(callable);
        new Thread(task).start();

        return task;
    }
}
