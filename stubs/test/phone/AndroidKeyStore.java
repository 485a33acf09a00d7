// Stand-in for the phone's hardware key store (see README), which Robolectric lacks: a JCA provider named
// "AndroidKeyStore" that makes EC key pairs from the app's KeyGenParameterSpec with the host's own EC providers,
// keeps them in memory under their alias, deletes them, and hands out the private key for signing.
package phone;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keys live only in this process's memory and are cleared by each install, whereas the phone's
 * store keeps them across runs. Only the spec's alias and curve are used: its purposes and
 * user-authentication rules are ignored, so a key here signs without any unlocked prompt.
 */
public final class AndroidKeyStore extends Provider {
    static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<>();

    private AndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "Stand-in for the phone's key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.EC", Generator.class.getName());
    }

    /** Installs a fresh, empty key store, as the phone's platform does before the app runs. */
    public static void install() {
        KEYS.clear();
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStore());
    }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("not kept by this key store");
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw unsupported();
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
                g.initialize(spec.getAlgorithmParameterSpec());
                KeyPair pair = g.generateKeyPair();
                KEYS.put(spec.getKeystoreAlias(), pair);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyPair pair = KEYS.get(alias);
            return pair == null ? null : pair.getPrivate();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyPair pair = KEYS.get(alias);
            // The phone's store returns a real self-signed X.509 certificate, a certificate chain
            // and a creation date for a generated key. This stub's certificate gives only the
            // public key and throws for encoding and verifying, and the chain and date methods
            // below throw too.
            return pair == null ? null : new Certificate("X.509") {
                @Override
                public PublicKey getPublicKey() {
                    return pair.getPublic();
                }

                @Override
                public byte[] getEncoded() {
                    throw unsupported();
                }

                @Override
                public void verify(PublicKey key) {
                    throw unsupported();
                }

                @Override
                public void verify(PublicKey key, String sigProvider) {
                    throw unsupported();
                }

                @Override
                public String toString() {
                    return "Certificate of " + alias;
                }
            };
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            throw unsupported();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            throw unsupported();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // The phone's store accepts imported keys, but this stub refuses them.
            throw unsupported();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw unsupported();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw unsupported();
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            throw unsupported();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw unsupported();
        }
    }
}
