/*
 * Stand-in for the device's Android keystore: a JCA provider named "AndroidKeyStore" with an
 * in-memory KeyStore and an AES KeyGenerator that takes the KeyGenParameterSpec SecureStore passes
 * and keeps the generated key under the spec's alias. Robolectric has no such provider.
 */
package standin;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStandIn extends Provider {
    public static final String NAME = "AndroidKeyStore";

    final Map<String, SecretKey> keys = new ConcurrentHashMap<>();
    final Map<String, Date> created = new ConcurrentHashMap<>();

    public AndroidKeyStoreStandIn() {
        super(NAME, "1.0", "In-memory stand-in for the Android keystore");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object param) {
                return new Store(AndroidKeyStoreStandIn.this);
            }
        });
        putService(new Service(this, "KeyGenerator", "AES", AesGenerator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object param) {
                return new AesGenerator(AndroidKeyStoreStandIn.this);
            }
        });
    }

    /** Keeps key under alias, created now. */
    void putKey(String alias, SecretKey key) {
        keys.put(alias, key);
        created.put(alias, new Date());
    }

    /** Registers the provider once per class loader; a provider left by another class loader is replaced. */
    public static synchronized void install() {
        Provider p = Security.getProvider(NAME);
        if (p instanceof AndroidKeyStoreStandIn) {
            return;
        }
        if (p != null) {
            Security.removeProvider(NAME);
        }
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    static final class Store extends KeyStoreSpi {
        private final AndroidKeyStoreStandIn owner;

        Store(AndroidKeyStoreStandIn owner) {
            this.owner = owner;
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            // Hands back the SecretKeySpec itself, whose key bytes getEncoded exposes; the Android
            // keystore returns keys whose material never leaves it.
            return owner.keys.get(alias);
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter prot) {
            SecretKey k = owner.keys.get(alias);
            return k == null ? null : new KeyStore.SecretKeyEntry(k);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return owner.created.get(alias);
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            owner.putKey(alias, (SecretKey) key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            engineSetKeyEntry(alias, new SecretKeySpec(key, "AES"), null, chain);
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            // The Android keystore does keep trusted certificate entries; this stub throws
            // instead.
            throw new UnsupportedOperationException("certificates are not kept");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            owner.keys.remove(alias);
            owner.created.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(owner.keys.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return owner.keys.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return owner.keys.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return owner.keys.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        /**
         * Does nothing here, whereas the Android keystore rejects store with
         * UnsupportedOperationException; keys live only in this provider's maps and are gone with
         * it.
         */
        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        /**
         * Ignores its stream; the Android keystore accepts only a null stream here and throws
         * IllegalArgumentException for any other.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    static final class AesGenerator extends KeyGeneratorSpi {
        private final AndroidKeyStoreStandIn owner;
        private String alias;
        private int size = 256;
        private SecureRandom random = new SecureRandom();

        AesGenerator(AndroidKeyStoreStandIn owner) {
            this.owner = owner;
        }

        @Override
        protected void engineInit(SecureRandom r) {
            throw new IllegalStateException("a KeyGenParameterSpec is required");
        }

        @Override
        protected void engineInit(int keysize, SecureRandom r) {
            throw new IllegalStateException("a KeyGenParameterSpec is required");
        }

        /** Reads the alias and key size of an android.security.keystore.KeyGenParameterSpec (by name, as the class may come from another loader). */
        @Override
        protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r) throws InvalidAlgorithmParameterException {
            if (spec == null || !spec.getClass().getName().equals("android.security.keystore.KeyGenParameterSpec")) {
                throw new InvalidAlgorithmParameterException("expected a KeyGenParameterSpec");
            }
            try {
                // Only alias and key size are read; purposes, block modes, paddings and
                // authentication limits in the spec are ignored, while the Android keystore
                // enforces them whenever the key is used.
                alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
                int s = (Integer) spec.getClass().getMethod("getKeySize").invoke(spec);
                size = s > 0 ? s : 256;
            } catch (ReflectiveOperationException e) {
                throw new InvalidAlgorithmParameterException(e);
            }
            if (size != 128 && size != 192 && size != 256) {
                throw new InvalidAlgorithmParameterException("AES key size " + size);
            }
            if (r != null) {
                random = r;
            }
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (alias == null) {
                throw new IllegalStateException("not initialised");
            }
            byte[] b = new byte[size / 8];
            random.nextBytes(b);
            SecretKey k = new SecretKeySpec(b, "AES");
            owner.putKey(alias, k);
            return k;
        }
    }
}
