/*
 * Decides on each start where the store key lives. readKeyFile classifies app.key, and
 * loadSealedKey combines that result with the outcome of unsealing the sealed file through the
 * KeySealer. A matching or new key is written by writeSealedKey, which checks the sealed copy
 * before it replaces the old one, and app.key is deleted only once its own key is sealed. When the
 * Keystore can no longer verify the sealed key and app.key holds no usable key, moveToLostKey sets
 * the old stores and key files aside and leaves the mark that hasLostKey and clearLostKey read and
 * remove.
 */
package sellelia.halleluja.design;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.CharsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * Keeps the engine's store key sealed by the Android Keystore instead of
 * in app.key.
 */
public abstract class SealedKeyStore {

    /**
     * The directory the stores go to when the key is lost, and the mark in
     * it that the user has not been told yet.
     */
    private static final String LOST_KEY_DIR = "lost-key";
    private static final String UNREAD_MARK = "unread";

    /**
     * The engine's stores that no longer open once the key is lost.
     */
    private static final List<String> STORE_FILES = CollectionsKt.listOf("security.json",
            "signin.json",
            "pairing.json",
            "group.json",
            "vpn.json");

    /**
     * Returns the store key sealed by the Android Keystore, moving it there
     * from app.key or making a new one when needed, or null when the engine
     * should keep to app.key. Each step is reported to log.
     */
    public static final byte[] loadSealedKey(File sealedFile,
                                             File keyFile,
                                             KeySealer sealer,
                                             Function1 log) throws FileNotFoundException {
        Intrinsics.checkNotNullParameter(sealedFile, "sealedFile");
        Intrinsics.checkNotNullParameter(keyFile, "keyFile");
        Intrinsics.checkNotNullParameter(sealer, "sealer");
        Intrinsics.checkNotNullParameter(log, "log");
        // readKeyFile yields KeyNone when app.key is missing, KeyUnset when it
        // is not 64 hex digits, and KeyBytes holding the 32 decoded bytes otherwise.
        CryptoKeySource keySource = readKeyFile(keyFile);
        if (sealedFile.exists()) {
            try {
                byte[] unsealedKey = sealer.unseal(FilesKt.readBytes(sealedFile));
                // A missing app.key returns the unsealed key without a log line; an app.key
                // holding the same key is deleted; any other content is kept and logged.
                if (!Intrinsics.areEqual(keySource, CryptoKeySource.KeyNone.INSTANCE)) {
                    if (keySource instanceof CryptoKeySource.KeyBytes
                            && Arrays.equals(((CryptoKeySource.KeyBytes) keySource).getKey(), unsealedKey)) {
                        keyFile.delete();
                        return unsealedKey;
                    }
                    log.invoke("app.key does not hold the sealed key, which is the one in use, so the file is left as it is");
                }
                return unsealedKey;
            } catch (VerificationException verificationException) {
                // A valid key in app.key survives the loss: the stale sealed file is dropped and
                // control falls through to seal that key again. Otherwise the stores no longer
                // open, so they are set aside and keySource is switched to the missing case, so
                // that a random key follows.
                if (keySource instanceof CryptoKeySource.KeyBytes) {
                    sealedFile.delete();
                    log.invoke("the Android Keystore lost the sealed key, so the key in app.key is sealed in its place");
                } else {
                    // An exception from moveToLostKey is thrown from inside this catch block, so
                    // the catch below never sees it and it leaves the method.
                    moveToLostKey(sealedFile, keyFile);
                    keySource = CryptoKeySource.KeyNone.INSTANCE;
                    log.invoke("the Android Keystore lost the key, so its stores went to lost-key and the engine starts with a new one");
                }
            } catch (Exception exception) {
                log.invoke("the sealed key does not open (" + exception.getClass().getSimpleName() + "), so the engine keeps to app.key");
                return null;
            }
        }
        byte[] key;
        // Reached when there is no sealed file, or after the Keystore lost the key. With no sealed
        // file and no app.key, 32 random bytes are sealed; an app.key of 63 digits returns null
        // with nothing written.
        if (keySource instanceof CryptoKeySource.KeyBytes) {
            key = ((CryptoKeySource.KeyBytes) keySource).getKey();
        } else if (Intrinsics.areEqual(keySource, CryptoKeySource.KeyNone.INSTANCE)) {
            key = new byte[32];
            new SecureRandom().nextBytes(key);
        } else {
            if (!Intrinsics.areEqual(keySource, CryptoKeySource.KeyUnset.INSTANCE)) {
                throw new NoWhenBranchMatchedException();
            }
            return null;
        }
        try {
            // If sealing or its check fails, app.key is not touched and null is returned.
            writeSealedKey(sealedFile, key, sealer);
        } catch (Exception exception) {
            log.invoke("the key stays in app.key, since the Android Keystore did not keep it: " + exception.getClass().getSimpleName());
            return null;
        }
        // app.key is removed only when its key was the one just sealed, never for a newly made
        // key.
        if (keySource instanceof CryptoKeySource.KeyBytes) {
            if (keyFile.delete()) {
                log.invoke("moved the key from app.key into the Android Keystore");
            } else {
                log.invoke("the key is sealed in the Android Keystore, but app.key could not be removed");
            }
        }
        return key;
    }

    /**
     * Whether the key was lost and the user has not been told yet.
     */
    public static final boolean hasLostKey(File home) {
        Intrinsics.checkNotNullParameter(home, "home");
        // home must be the directory that held app.key, since moveToLostKey creates lost-key
        // beside keyFile.
        return new File(new File(home, LOST_KEY_DIR), UNREAD_MARK).exists();
    }

    /**
     * Marks the lost key as told to the user.
     */
    public static final void clearLostKey(File home) {
        Intrinsics.checkNotNullParameter(home, "home");
        new File(new File(home, LOST_KEY_DIR), UNREAD_MARK).delete();
    }

    /**
     * Reads app.key: missing, a key of 64 hex digits, or anything else.
     */
    private static CryptoKeySource readKeyFile(File file) throws FileNotFoundException {
        if (!file.exists()) {return CryptoKeySource.KeyNone.INSTANCE;}
        String text = StringsKt.trim(FilesKt.readText(file, Charsets.UTF_8)).toString();
        // Locale.ROOT makes uppercase hex digits lowercase the same way on any device locale.
        String key = text.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(key, "toLowerCase(...)");
        // Wrong length and a non-hex character such as g give the same KeyUnset result.
        if (key.length() != 64) {return CryptoKeySource.KeyUnset.INSTANCE;}
        for (int i = 0; i < key.length(); i++) {
            if (!StringsKt.contains("0123456789abcdef", key.charAt(i), false)) {return CryptoKeySource.KeyUnset.INSTANCE;}
        }

        byte[] bytes = new byte[32];
        // Each pair of digits fills one byte, so 64 digits give exactly 32 bytes; the narrowing
        // cast turns values above 127 into negative bytes, so ff becomes -1.
        for (int i = 0; i < 32; i++) {
            int offset = i * 2;
            String pair = key.substring(offset, offset + 2);
            Intrinsics.checkNotNullExpressionValue(pair, "substring(...)");
            bytes[i] = (byte) Integer.parseInt(pair, CharsKt.checkRadix(16));
        }
        return new CryptoKeySource.KeyBytes(bytes);
    }

    /**
     * Writes the sealed key through a temporary file and checks that it
     * opens to the same key before putting it in place.
     */
    private static void writeSealedKey(File file, byte[] key, KeySealer keySealer) throws VerificationException,
            IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        File tempFile = new File(file.getParentFile(), file.getName() + ".new");
        try {
            FileOutputStream fos = new FileOutputStream(tempFile);
            try {
                byte[] seal = keySealer.seal(key);
                fos.write(seal);
                // Syncing the descriptor puts the sealed bytes on disk before they are read back
                // and renamed over the old file.
                fos.getFD().sync();
            } catch (Throwable throwable) {
                CloseableKt.closeFinally(fos, throwable);
                throw throwable;
            }
            CloseableKt.closeFinally(fos, null);
            // Unsealing the written bytes proves the Keystore can open them; a mismatch or a
            // failed rename leaves the old sealed file in place.
            if (Arrays.equals(keySealer.unseal(FilesKt.readBytes(tempFile)), key)) {
                if (!tempFile.renameTo(file)) {
                    throw new IOException("could not put " + file.getName() + " in place");
                }
            } else {throw new IOException("the sealed key opens to another key");}
        } finally {
            // After a successful rename the temporary file no longer exists, so this only clears
            // what a failed step left behind.
            tempFile.delete();
        }
    }

    /**
     * Moves the key files and the stores that no longer open to lost-key,
     * deletes what cannot be moved, and leaves the unread mark.
     */
    private static void moveToLostKey(File sealedFile, File keyFile) {
        try {
            File parentFile = keyFile.getParentFile();
            File lostKeyDir = new File(parentFile, LOST_KEY_DIR);
            lostKeyDir.mkdirs();
            List keyFiles = CollectionsKt.listOf(sealedFile, keyFile);
            Iterable storeNames = STORE_FILES;
            Collection storeFiles = new ArrayList(CollectionsKt.collectionSizeOrDefault(storeNames, 10));
            Iterator namesIterator = storeNames.iterator();
            while (namesIterator.hasNext()) {
                storeFiles.add(new File(parentFile, (String) namesIterator.next()));
            }

            Iterator filesIterator = ((List) CollectionsKt.plus(keyFiles, storeFiles)).iterator();
            while (filesIterator.hasNext()) {
                File lostFile = (File) filesIterator.next();
                // Missing files are skipped, and a file that cannot be renamed is deleted, so
                // nothing tied to the lost key stays where the engine would open it.
                if (lostFile.exists() && !lostFile.renameTo(new File(lostKeyDir, lostFile.getName()))) {lostFile.delete();}
            }
            new File(lostKeyDir, UNREAD_MARK).createNewFile();
        } catch (Throwable throwable) {
            // Any failure, including the checked IOException from createNewFile, leaves unchanged
            // through rethrow.
            throw rethrow(throwable);
        }
    }

    /**
     * Throws a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // After erasure the cast is unchecked, and T is inferred as RuntimeException at the call
        // site, so checked exceptions pass without being declared or wrapped. The method never
        // returns, so callers write throw rethrow(...) to end the branch.
        throw (T) thrown;
    }
}
