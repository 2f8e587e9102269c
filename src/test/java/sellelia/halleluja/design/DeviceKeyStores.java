/*
 * A test JCA provider named "AndroidKeyStore" that offers two KeyStore types and an AES
 * KeyGenerator. Both stores are thin views over static maps, so every KeyStore instance and the
 * generator share the same entries: a key generated for an alias is then found through
 * KeyStore.getInstance("AndroidKeyStore"). install registers the provider, empties both maps,
 * seeds the CAs and replaces any earlier registration.
 */
package sellelia.halleluja.design;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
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
import java.util.TreeMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the device's keystores, which Robolectric lacks: "AndroidKeyStore" keeps the
 * secret keys it generates under their alias, "AndroidCAStore" lists the installed CAs.
 */
public class DeviceKeyStores extends Provider {
    /**
     * Sorted by alias, shared by every Keys instance and written by Generator.
     */
    static final Map<String, Object> keys = new TreeMap<>();
    static final Map<String, Object> cas = new TreeMap<>();

    DeviceKeyStores() {
        // The name must stay "AndroidKeyStore" so that install's removeProvider finds this
        // provider again.
        super("AndroidKeyStore", "1", "the device's keystores");
        // The JCA creates these classes by name through a public no-argument constructor, hence
        // the public static nested classes.
        put("KeyStore.AndroidKeyStore", Keys.class.getName());
        put("KeyStore.AndroidCAStore", Cas.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    /** Installs the keystores, empty but for the given user CAs. */
    static void install(Certificate... userCas) {
        keys.clear();
        cas.clear();
        // Two certificates become user:ca0 and user:ca1.
        for (int i = 0; i < userCas.length; i++) cas.put("user:ca" + i, userCas[i]);
        // The value is null, so the alias is listed and contained, but getCertificate gives null
        // and isCertificateEntry gives false, since instanceof is false for null.
        cas.put("system:ca", null);
        // addProvider ignores a provider whose name is already installed, so the earlier one is
        // removed first.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new DeviceKeyStores());
    }

    public static class Keys extends Store {
        public Keys() {
            super(keys);
        }
    }

    public static class Cas extends Store {
        public Cas() {
            super(cas);
        }
    }

    public static class Generator extends KeyGeneratorSpi {
        String alias;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            // Only KeyGenParameterSpec is accepted; other specs throw ClassCastException.
            alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
        }

        /**
         * The two inits without a spec leave alias as it was.
         */
        @Override
        protected void engineInit(SecureRandom random) {
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // Always 32 random bytes, a 256-bit AES key, whatever size was asked for.
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            // Stored under the alias so that the keystore returns this same key.
            keys.put(alias, key);
            return key;
        }
    }

    static class Store extends KeyStoreSpi {
        final Map<String, Object> entries;

        /**
         * Keeps the map itself, so writes through the keystore change the shared static map.
         */
        Store(Map<String, Object> entries) {
            this.entries = entries;
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return entries.get(alias) instanceof Key ? (Key) entries.get(alias) : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return entries.get(alias) instanceof Certificate ? (Certificate) entries.get(alias) : null;
        }

        @Override
        public Enumeration<String> engineAliases() {
            // A live, sorted view: with one user CA the aliases come as system:ca, then user:ca0.
            return Collections.enumeration(entries.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return entries.size();
        }

        /**
         * KeyStore.load must be called before use; here it reads nothing and leaves the maps as
         * they are.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Password and chain are ignored, and a later entry under the same alias replaces the
            // earlier one.
            entries.put(alias, key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            entries.put(alias, cert);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            entries.remove(alias);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return entries.get(alias) instanceof Key;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return entries.get(alias) instanceof Certificate;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }
    }
}
