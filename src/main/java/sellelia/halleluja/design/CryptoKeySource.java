/*
 * Closed set of three key states. KeyBytes holds a key array, while KeyNone and KeyUnset are
 * stateless singletons told apart only by their type.
 */
package sellelia.halleluja.design;

import kotlin.jvm.internal.Intrinsics;

interface CryptoKeySource {

    /**
     * Stores the array reference it is given, so later changes to that array show through getKey.
     */
    public static final class KeyBytes implements CryptoKeySource {

        private final byte[] key;

        public KeyBytes(byte[] key) {
            Intrinsics.checkNotNullParameter(key, "key");
            this.key = key;
        }

        public final byte[] getKey() {
            return this.key;
        }

    }

    public static final class KeyNone implements CryptoKeySource {

        public static final KeyNone INSTANCE = new KeyNone();

        private KeyNone() {
        }

    }

    public static final class KeyUnset implements CryptoKeySource {

        public static final KeyUnset INSTANCE = new KeyUnset();

        private KeyUnset() {
        }

    }

}
