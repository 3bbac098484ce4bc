/*
 * Tests the keystore helpers through the futures they return. It covers encrypt and sign round
 * trips under derived and exact aliases, the inputs each call rejects, the path below API 23 that
 * carries its own AES key, and key creation and wiping. A failed task surfaces from get() as
 * ExecutionException, and failureOf unwraps it so the tests can check the cause's type. The
 * provider is registered before each test, and any test that fakes an older SDK_INT restores the
 * real value in finally.
 */
package com.calmebex.keystoretool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import devicekeystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/** The keystore jobs through their public calls, as a caller makes them, on the AndroidKeyStore stand-in. */
@RunWith(RobolectricTestRunner.class)
public class KeyStoreToolTest {
    private static final byte[] DATA = "player save data".getBytes(StandardCharsets.UTF_8);

    @Before
    public void installDeviceKeyStore() {
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    /**
     * Returns the cause of the task's failure; a task that succeeds instead fails the test with an
     * AssertionError.
     */
    private static Throwable failureOf(FutureTask<?> task) throws InterruptedException {
        try {
            task.get();
        } catch (ExecutionException e) {
            return e.getCause();
        }
        throw new AssertionError("the task did not fail");
    }

    @Test
    public void encryptThenDecryptGivesTheInputBack() throws Exception {
        // encrypt derives its alias from the name, while encryptWithAlias uses the name as given;
        // each result is read back with the matching decrypt.
        byte[] derived = KeyStoreCrypto.encrypt("save", DATA).get();
        assertArrayEquals(DATA, KeyStoreCrypto.decryptWithDerivedAlias("save", derived).get());
        byte[] exact = KeyStoreCrypto.encryptWithAlias("exactSave", DATA).get();
        assertArrayEquals(DATA, KeyStoreCrypto.decryptWithAlias("exactSave", exact).get());

        // Decrypting under an alias other than the one used to encrypt fails with
        // IllegalArgumentException.
        assertTrue(failureOf(KeyStoreCrypto.decryptWithAlias("otherSave", exact)) instanceof IllegalArgumentException);
        // Empty input encrypts to a zero-length result rather than failing.
        assertEquals(0, KeyStoreCrypto.encrypt("save", new byte[0]).get().length);
        assertTrue(failureOf(KeyStoreCrypto.encryptWithAlias("", DATA)) instanceof IllegalArgumentException);

        // Bytes of a serialized Date are not accepted as ciphertext and fail with
        // IllegalArgumentException.
        ByteArrayOutputStream otherObject = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(otherObject)) {
            out.writeObject(new Date());
        }
        assertTrue(failureOf(KeyStoreCrypto.decryptWithAlias("exactSave", otherObject.toByteArray())) instanceof IllegalArgumentException);
    }

    @Test
    public void belowApi23ASoftwareKeyIsWrappedUnderTheRsaPair() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // Sets the SDK level to 22; the old value is restored in finally so later tests see the
        // real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            byte[] cipherText = KeyStoreCrypto.encrypt("legacy", DATA).get();
            // Below API 23 the ciphertext carries its own AES key, and no legacyAes entry is made
            // in the keystore.
            assertNotNull(CompoundedData.deserialize(cipherText).getAesKey());
            assertArrayEquals(DATA, KeyStoreCrypto.decryptWithDerivedAlias("legacy", cipherText).get());
            assertFalse(KeyStoreUtils.loadKeyStore().containsAlias("legacyAes"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void signaturesVerifyOnlyForTheSignedDataAndKey() throws Exception {
        byte[] derived = RsaSigner.signWithDerivedAlias("signer", DATA).get();
        assertTrue(RsaSigner.verifyWithDerivedAlias("signer", DATA, derived).get());
        byte[] exact = RsaSigner.signWithAlias("exactSigner", DATA).get();
        assertTrue(RsaSigner.verifyWithAlias("exactSigner", DATA, exact).get());

        // Changed data, or an alias that holds no key, gives false rather than an exception.
        assertFalse(RsaSigner.verifyWithAlias("exactSigner", "changed".getBytes(StandardCharsets.UTF_8), exact).get());
        assertFalse(RsaSigner.verifyWithAlias("noSigner", DATA, exact).get());

        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 17);
        try {
            assertFalse("no keystore, nothing verified", RsaSigner.verifyWithAlias("exactSigner", DATA, new byte[256]).get());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void hasKeyAsyncCreatesKeysAndDeleteAllEntriesWipesThem() throws Exception {
        // hasKey only checks for the key, while hasKeyAsync creates it when missing and then
        // reports true.
        assertFalse(KeyStoreUtils.hasKey("service"));
        assertTrue(KeyStoreUtils.hasKeyAsync("service").get());
        assertTrue(KeyStoreUtils.hasKey("service"));

        KeyStoreUtils.deleteAllEntries();
        assertFalse(KeyStoreUtils.hasKey("service"));
    }
}
