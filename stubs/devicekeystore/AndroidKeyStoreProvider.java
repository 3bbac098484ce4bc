// Stand-in for the device's AndroidKeyStore, which the platform provides on a phone and Robolectric
// lacks: a JCA provider named "AndroidKeyStore" with one in-memory keystore that every instance
// shares, an AES KeyGenerator and an RSA KeyPairGenerator that make real keys under their spec's
// alias. The ciphers stay those of Android's other providers. The main code does not register it;
// install it as the platform would, after the others: Security.addProvider(new AndroidKeyStoreProvider()).
package devicekeystore;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
    /** The device has one keystore: every KeyStore instance reads and writes these entries. */
    private static final Map<String, Entry> entries = new ConcurrentHashMap<>();

    private record Entry(Key key, Certificate certificate) {
    }

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Stand-in for the device keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
        put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // Nothing to read: the entries live in memory.
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(new ArrayList<>(entries.keySet()));
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = entries.get(alias);
            return entry == null ? null : entry.key();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry entry = entries.get(alias);
            return entry == null ? null : entry.certificate();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            entries.remove(alias);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            throw new UnsupportedOperationException();
        }

        /**
         * The platform gives the entry's creation date; this throws.
         */
        @Override
        public Date engineGetCreationDate(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        /**
         * The platform gives the entry count; this throws.
         */
        @Override
        public int engineSize() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }

    /** Makes a random AES key of the KeyGenParameterSpec's size and keeps it under the spec's alias. */
    public static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            this.spec = (KeyGenParameterSpec) params;
            this.random = random;
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // An unset size is -1, giving an empty key that SecretKeySpec rejects; the platform
            // defaults to 128.
            byte[] keyBytes = new byte[spec.getKeySize() / Byte.SIZE];
            random.nextBytes(keyBytes);
            // Platform keys hide their bytes (getEncoded gives null); this one does not, and
            // ignores the spec's purposes and modes.
            SecretKey key = new SecretKeySpec(keyBytes, "AES");
            entries.put(spec.getKeystoreAlias(), new Entry(key, null));
            return key;
        }
    }

    /**
     * Makes an RSA pair with the platform's RSA generator (2048 bits unless the KeyPairGeneratorSpec
     * sets a size) and keeps it under the spec's alias, with a certificate that carries its public key.
     */
    public static final class RsaGenerator extends KeyPairGeneratorSpi {
        private KeyPairGeneratorSpec spec;
        private SecureRandom random;

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            this.spec = (KeyPairGeneratorSpec) params;
            this.random = random;
        }

        @Override
        public void initialize(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException();
        }

        @Override
        public KeyPair generateKeyPair() {
            KeyPair pair;
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 2048, random);
                pair = generator.generateKeyPair();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            // The platform keeps a self-signed X.509 certificate here; this one is unsigned and
            // not an X509Certificate.
            entries.put(spec.getKeystoreAlias(), new Entry(pair.getPrivate(), new PublicKeyCertificate(pair.getPublic())));
            return pair;
        }
    }

    /** The certificate kept with a pair: it carries the public key, and is neither signed nor checked. */
    private static final class PublicKeyCertificate extends Certificate {
        private final PublicKey publicKey;

        PublicKeyCertificate(PublicKey publicKey) {
            super("AndroidKeyStore");
            this.publicKey = publicKey;
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }

        @Override
        public byte[] getEncoded() {
            return publicKey.getEncoded();
        }

        @Override
        public void verify(PublicKey key) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString() {
            return "Certificate of " + publicKey;
        }
    }
}
