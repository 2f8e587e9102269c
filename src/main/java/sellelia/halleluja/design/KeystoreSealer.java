/*
 * Seals bytes with an AES-256 key held in the Android keystore under the alias sellelia-app-key.
 * seal creates the key on first use through getOrCreateKey and encrypts with AES-GCM. unseal only
 * looks the key up through getKey, so unsealing before any seal fails with VerificationException
 * rather than creating a key that could not open old data. Each call opens the keystore anew
 * through openKeyStore, and deleting or replacing the alias makes every earlier sealed value fail
 * verification.
 */
package sellelia.halleluja.design;

import kotlin.collections.ArraysKt;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.jvm.internal.Intrinsics;

/**
 * Stateless singleton; the key itself lives only in the keystore.
 */
final class KeystoreSealer implements KeySealer {

    public static final KeystoreSealer INSTANCE = new KeystoreSealer();

    private KeystoreSealer() {
    }

    private final SecretKey getKey() throws VerificationException, IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        // No password is passed, and a missing or non-secret entry becomes null on the next line.
        Key key = openKeyStore().getKey("sellelia-app-key", null);
        SecretKey secretKey = key instanceof SecretKey ? (SecretKey) key : null;
        if (secretKey == null) {
            throw new VerificationException("no key under sellelia-app-key");
        }
        return secretKey;
    }

    /**
     * Generating a key stores it under the alias, so the next lookup finds it instead of creating
     * another.
     */
    private final SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        Key key = openKeyStore().getKey("sellelia-app-key", null);
        SecretKey secretKey = key instanceof SecretKey ? (SecretKey) key : null;
        if (secretKey != null) {
            return secretKey;
        }
        // The AndroidKeyStore provider keeps the key material inside the keystore and hands back
        // only a handle.
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        // purposes 3 = encrypt | decrypt
        keyGenerator.init(new KeyGenParameterSpec.Builder("sellelia-app-key", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes(new String[]{"GCM"}).setEncryptionPaddings(new String[]{"NoPadding"}).setKeySize(256).build());
        SecretKey generated = keyGenerator.generateKey();
        Intrinsics.checkNotNullExpressionValue(generated, "generateKey(...)");
        return generated;
    }

    private final KeyStore openKeyStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // load(null) must run before any lookup; the AndroidKeyStore needs no stream or password.
        keyStore.load(null);
        return keyStore;
    }

    // The result is the 12-byte IV followed by the ciphertext and tag.
    @Override
    public byte[] seal(byte[] plain) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Intrinsics.checkNotNullParameter(plain, "plain");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Mode 1 is ENCRYPT_MODE. No IV is passed, so the provider picks a fresh random 12-byte IV
        // on every call.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
        byte[] iv = cipher.getIV();
        Intrinsics.checkNotNullExpressionValue(iv, "getIV(...)");
        // doFinal appends the 16-byte tag, so a 5-byte input gives 12 + 5 + 16 = 33 bytes in all.
        byte[] encrypted = cipher.doFinal(plain);
        Intrinsics.checkNotNullExpressionValue(encrypted, "doFinal(...)");
        return ArraysKt.plus(iv, encrypted);
    }

    @Override
    public byte[] unseal(byte[] sealed) throws VerificationException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Intrinsics.checkNotNullParameter(sealed, "sealed");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Mode 2 is DECRYPT_MODE: the first 12 bytes become the IV with a 128-bit tag, and input
        // shorter than 12 bytes makes GCMParameterSpec throw IllegalArgumentException.
        cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(128, sealed, 0, 12));
        try {
            // Everything after the IV is ciphertext plus tag, and the tag is checked before any
            // plaintext is returned.
            byte[] decrypted = cipher.doFinal(sealed, 12, sealed.length - 12);
            Intrinsics.checkNotNull(decrypted);
            return decrypted;
        } catch (AEADBadTagException e) {
            throw new VerificationException("the sealed key does not match the key under sellelia-app-key");
        }
    }

}
